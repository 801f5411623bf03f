package ma.bipassistance.mobile

/** Un client (missions et chiffre d'affaires). */
data class ClClient(
    val id: Int,
    val phone: String,
    val name: String,
    val tag: String,
    val lastMission: String,
    val missions: Int,
    val revenue: Double
)

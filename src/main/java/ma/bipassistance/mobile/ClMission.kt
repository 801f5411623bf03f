package ma.bipassistance.mobile

/** Une mission (référence, statut, prix, chauffeur). */
data class ClMission(
    val reference: String,
    val status: String,
    val createdAt: String,
    val price: Double,
    val driver: String
)

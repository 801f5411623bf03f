package ma.bipassistance.mobile

/** Sous-traitance : une mission assignée à un chauffeur externe. */
data class ExtFollow(
    val id: Int,
    val reference: String,
    /** Chauffeur externe assigné */
    val driver: Driver,
    val type: String,
    val phone: String,         // téléphone du chauffeur externe
    val location: String,
    val sms: String            // SMS prêt à envoyer
)

package ma.bipassistance.mobile

/** Contient les informations d'une version disponible de l'application */
class UpdateInfo(
    val code: Int,
    val name: String,
    val force: Boolean,
    val notes: String,
    val url: String
)

/*
 * Holds one driver's profile. Fields after active have defaults, so a Driver can be built from
 * partial data, with empty strings meaning unset.
 */
package ma.bipassistance.mobile

data class Driver(
    val id: Int,
    val fullName: String,
    val username: String,
    val email: String,
    val phone: String,
    val cin: String,
    val active: Boolean,
    val hasPhoto: Boolean = false,
    val jobTitle: String = "",
    /** Chauffeur EXTERNE (sous-traitance) */
    val isExternal: Boolean = false,
    /** Commission par défaut ("" = non renseignée). */
    val defaultCommission: String = "",
    /** Note interne. */
    val note: String = ""
)

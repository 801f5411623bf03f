/*
 * Holds one mission as an immutable value: every field is a val, and the data class generates
 * equals, hashCode, copy and componentN functions from all constructor parameters.
 */
package ma.bipassistance.mobile

/**
 * The first eight fields must be passed; the rest can be omitted and default to empty strings or
 * false, except adminValidationStatus (non_soumise) and outcome (service). Amounts and timestamps
 * are stored as plain strings and are not parsed here.
 */
data class Mission(
    val id: Int,
    val reference: String,
    val type: String,
    val status: String,
    val clientPhone: String,
    val smsText: String,
    val driverName: String,
    val createdAt: String,
    val adminValidationStatus: String = "non_soumise",
    val adminRejectionReason: String = "",
    val clientLocation: String = "",
    val hasSupportImage: Boolean = false,
    val vehiclePlate: String = "",
    val outcome: String = "service",
    val derangementReason: String = "",
    val priceAmount: String = "",
    val costAmount: String = "",
    val constatKind: String = "",
    val category: String = "",
    val paidAt: String = "",
    val completedAt: String = "",
    val driverPhone: String = "",
    val isExternalDriver: Boolean = false,
    val commissionAmount: String = "",
    val driverNotes: String = ""
)

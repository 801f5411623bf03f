/*
 * Immutable value for one vehicle deadline, carrying both a due date and a due kilometre figure.
 */
package ma.bipassistance.mobile

data class FuelDeadline(
    val id: Int,
    val vehicleId: Int,
    val vehicleLabel: String,
    val label: String,
    val isKm: Boolean,
    val dueDate: String,
    val dueKm: Double,
    val state: String,
    val remaining: Double
)

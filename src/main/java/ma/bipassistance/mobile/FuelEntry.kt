/*
 * Holds one fuel record as an immutable value: Int ids, text labels, Double money, volume and
 * distance figures, five Boolean flags, and text for status, refusal reason and creation time.
 */
package ma.bipassistance.mobile

data class FuelEntry(
    val id: Int,
    val driverId: Int,
    val driverName: String,
    val vehicleLabel: String,
    val amount: Double,
    val liters: Double,
    val pricePerLiter: Double,
    val odometer: Double,
    val notes: String,
    val alerts: String,
    val hasPump: Boolean,
    val hasOdo: Boolean,
    val hasTicket: Boolean,
    val isFull: Boolean,             // Plein ou Partiel
    val paidByStation: Boolean,
    val litersUsed: Double,
    val status: String,
    val refusalReason: String,
    val createdAt: String,
    val km: Double,
    val lPer100: Double,
    val lPerKm: Double,
    val madPerKm: Double
)

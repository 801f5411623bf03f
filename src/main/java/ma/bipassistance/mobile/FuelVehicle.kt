/*
 * Immutable record of one vehicle with its assigned driver, cost and consumption limits, and
 * oil-change tracking figures.
 */
package ma.bipassistance.mobile

data class FuelVehicle(
    val id: Int,
    val label: String,
    val plate: String,
    val tank: Double,
    val active: Boolean,
    val driverId: Int,
    val driverName: String,
    val maxCostPerKm: Double,
    val maxLPer100: Double,
    val oilInterval: Int,
    val oilWarning: Int,
    val lastOilKm: Double,
    val currentKm: Double,
    val oilState: String,
    val oilNext: Double,
    val oilRemaining: Double,
)

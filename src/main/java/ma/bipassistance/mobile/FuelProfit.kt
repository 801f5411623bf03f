/*
 * Pairs a label with an Int mission count and seven Double money, fuel, distance and margin
 * figures.
 */
package ma.bipassistance.mobile

data class FuelProfit(
    val label: String,
    val missions: Int,
    val revenue: Double,
    val missionCost: Double,
    val fuel: Double,
    val km: Double,
    val margin: Double,
    val fuelPerKm: Double,
    val marginPerKm: Double
)

/*
 * Carries an Int count and nine Double fuel figures; label is optional and defaults to an empty
 * string.
 */
package ma.bipassistance.mobile

data class FuelTotals(
    val count: Int, val amount: Double, val amountDriver: Double,
    val amountStation: Double, val liters: Double, val km: Double,
    val pricePerLiter: Double, val lPer100: Double, val lPerKm: Double,
    val madPerKm: Double, val label: String = ""
)

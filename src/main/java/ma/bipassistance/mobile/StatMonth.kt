/*
 * Groups one month's mission count, revenue, mission cost, fuel and profit.
 */
package ma.bipassistance.mobile

data class StatMonth(val month: String, val missions: Int, val revenue: Double, val missionCost: Double, val fuel: Double, val profit: Double)

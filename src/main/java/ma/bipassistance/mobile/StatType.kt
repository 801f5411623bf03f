/*
 * Groups the mission count, revenue, cost and profit for one kind.
 */
package ma.bipassistance.mobile

data class StatType(val kind: String, val missions: Int, val revenue: Double, val cost: Double, val profit: Double)

/*
 * Immutable value grouping one finance record's driver, category, direction, amount, status and
 * refusal reason, with data-class equality and copy.
 */
package ma.bipassistance.mobile

data class FinanceEntry(
    val id: Int,
    val driverId: Int,
    val driverName: String,
    val category: String,
    val direction: String,
    val amount: Double,
    val person: String,
    val notes: String,
    val hasPhoto: Boolean,
    val status: String,
    val refusalReason: String,
    val createdAt: String
)

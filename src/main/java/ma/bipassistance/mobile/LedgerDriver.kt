/*
 * Per-driver ledger summary that pairs a list of LedgerRow entries with commission, cost and net
 * totals held as plain values.
 */
package ma.bipassistance.mobile

internal data class LedgerDriver(
    val id: Int,
    val name: String,
    val rows: List<LedgerRow>,
    val commissionDue: Double,
    val costDue: Double,
    val commissionCollected: Double,
    val costPaid: Double,
    val netDue: Double,
)

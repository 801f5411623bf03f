/*
 * One ledger entry tied to a mission; price may be null, while amount always holds a value.
 */
package ma.bipassistance.mobile

internal data class LedgerRow(
    val missionId: Int,
    val reference: String,
    val date: String,
    val type: String,
    val price: Double?,
    val kind: String,
    val amount: Double,
    val settled: Boolean,
)

/*
 * Maps a list index to the key the given function derives for that item.
 */
package ma.bipassistance.mobile

class PaymentsPanelItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

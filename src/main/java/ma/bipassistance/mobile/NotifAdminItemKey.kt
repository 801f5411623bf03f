/*
 * Turns a per-item key function into a lookup by list index.
 */
package ma.bipassistance.mobile

// Maps a list index to the key of the item at that index.
class NotifAdminItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * An index outside items throws from the list lookup.
     */
    override fun invoke(index: Int): Any = key(items[index])
}

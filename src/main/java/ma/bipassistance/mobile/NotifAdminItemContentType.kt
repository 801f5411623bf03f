/*
 * Turns a per-item content-type function into a lookup by list index.
 */
package ma.bipassistance.mobile

// Maps a list index to the content type of the item at that index.
class NotifAdminItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * A null result is returned as is. An out-of-range index throws from the list lookup.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

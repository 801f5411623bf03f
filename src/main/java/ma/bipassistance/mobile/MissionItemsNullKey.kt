/*
 * Item-key selector that returns null for every item.
 */
package ma.bipassistance.mobile

internal object MissionItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

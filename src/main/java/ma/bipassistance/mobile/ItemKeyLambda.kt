/*
 * Adapts an item-based key function into an index-based one by applying key to items[index]. An
 * out-of-range index throws.
 */
package ma.bipassistance.mobile

class ItemKeyLambda(
    private val key: Function1<Any?, Any>,
    private val items: List<*>
) : Function1<Int, Any> {

    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}

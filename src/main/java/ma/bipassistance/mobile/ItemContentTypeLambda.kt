/*
 * Turns an item-based contentType function into an index-based one by applying it to items[index].
 * Its result may be null.
 */
package ma.bipassistance.mobile

class ItemContentTypeLambda(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<*>
) : Function1<Int, Any?> {

    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}

/*
 * Supplies a function that ignores its argument and always returns null.
 */
package ma.bipassistance.mobile

object NullContentType: (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

/*
 * Provides an item function that ignores its input and returns null.
 */
package ma.bipassistance.mobile

// Default item mapping that yields no value
object NotifAdminItemNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

/*
 * A singleton function that ignores its argument and always returns null.
 */
package ma.bipassistance.mobile

object ItemKeyDefault : Function1<Any?, Nothing?> {

    override fun invoke(item: Any?): Nothing? {
        return null
    }
}

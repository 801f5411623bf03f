/*
 * Turns a list index into the key of the client there.
 */
package ma.bipassistance.mobile

class ClientsKeyAt(private val key: (ClClient) -> Any, private val items: List<ClClient>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

/*
 * Turns a list index into the content type of the client there.
 */
package ma.bipassistance.mobile

class ClientsContentTypeAt(private val contentType: (ClClient) -> Any?, private val items: List<ClClient>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

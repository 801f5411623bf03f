/*
 * Turns a list index into the content type of that mission.
 */
package ma.bipassistance.mobile

internal class MissionItemsContentType(
    private val contentType: (Mission) -> Any?,
    private val items: List<Mission>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

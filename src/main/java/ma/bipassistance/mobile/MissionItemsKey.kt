/*
 * Turns a list index into the key chosen for that mission.
 */
package ma.bipassistance.mobile

internal class MissionItemsKey(
    private val key: (Mission) -> Any,
    private val items: List<Mission>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

/*
 * Wraps the hours state as a (String) -> Unit callback that forwards each selected hour to
 * notificationsAdminScreenSetHours.
 */
package ma.bipassistance.mobile

import androidx.compose.runtime.MutableState

class NotificationsAdminHoursSelected(
    private val hours: MutableState<String>
) : (String) -> Unit {
    override fun invoke(hour: String) {
        notificationsAdminScreenSetHours(hours, hour)
    }
}

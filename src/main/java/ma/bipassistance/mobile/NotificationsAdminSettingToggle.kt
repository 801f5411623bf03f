/*
 * Serves as the on/off callback for one named setting. It posts set_setting with the new enabled
 * value, then reloads every screen state through notificationsAdminScreenLoad. Most of the fields
 * exist only to be forwarded to that reload.
 */
package ma.bipassistance.mobile

import androidx.compose.runtime.MutableState
import org.json.JSONObject

class NotificationsAdminSettingToggle(
    private val name: String,
    private val token: String,
    private val types: List<String>,
    private val loading: MutableState<Boolean>,
    private val tab: MutableState<Int>,
    private val users: MutableState<List<NtUser>>,
    private val message: MutableState<String?>,
    private val typeIdx: MutableState<Int>,
    private val log: MutableState<List<NtLog>>,
    private val settings: MutableState<List<NtSetting>>,
    private val ok: MutableState<String?>
) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        notificationsAdminScreenPost(
            token, ok, message,
            JSONObject().put("action", "set_setting").put("name", name).put("enabled", on)
        ) {
            // The reload is passed as a trailing lambda, so notificationsAdminScreenPost decides
            // when it runs.
            notificationsAdminScreenLoad(token, types, loading, tab, users, message, typeIdx, log, settings)
        }
    }
}

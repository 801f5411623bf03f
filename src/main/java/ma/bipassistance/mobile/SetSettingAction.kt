/*
 * Implements () -> Unit, so it can be passed wherever a no-argument action is expected. Each call
 * builds one JSON request from the setting and the current hours text. It then hands that request
 * to postSetting along with a SettingSavedCallback, which holds the token, the types and the
 * screen's state holders.
 */
package ma.bipassistance.mobile

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/** Posts a "set_setting" request for one setting, using the trimmed hours text as its value. */
internal class SetSettingAction(
    private val name: String,
    private val setting: NtSetting,
    private val hoursState: MutableState<String>,
    private val token: String,
    private val types: List<String>,
    private val loadingState: MutableState<Boolean>,
    private val tabState: MutableState<Int>,
    private val usersState: MutableState<List<NtUser>>,
    private val messageState: MutableState<String?>,
    private val typeIdxState: MutableState<Int>,
    private val logState: MutableState<List<NtLog>>,
    private val settingsState: MutableState<List<NtSetting>>,
    private val okState: MutableState<String?>
) : () -> Unit {
    override fun invoke() = send()

    private fun send() {
        // hoursState is read on each call, so every invocation sends the text as it stands at that
        // moment, while enabled comes from the setting object given at construction.
        val obj = JSONObject().put("action", "set_setting").put("name", name).put("enabled", setting.enabled).put("value", hoursState.value.trim())
        postSetting(token, okState, messageState, obj, SettingSavedCallback(token, types, loadingState, tabState, usersState, messageState, typeIdxState, logState, settingsState))
    }
}

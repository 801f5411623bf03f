/*
 * Bundles the screen's token, type list and all of its state holders into a no-argument callback.
 * Each call reruns notificationsAdminScreenLoad with them, so a reload action can be passed
 * wherever a () -> Unit is expected.
 */
package ma.bipassistance.mobile

import androidx.compose.runtime.MutableState

class NotificationsAdminReload(
    private val token: String,
    private val types: List<String>,
    private val loading: MutableState<Boolean>,
    private val tab: MutableState<Int>,
    private val users: MutableState<List<NtUser>>,
    private val message: MutableState<String?>,
    private val typeIdx: MutableState<Int>,
    private val log: MutableState<List<NtLog>>,
    private val settings: MutableState<List<NtSetting>>
) : () -> Unit {
    override fun invoke() {
        notificationsAdminScreenLoad(token, types, loading, tab, users, message, typeIdx, log, settings)
    }
}

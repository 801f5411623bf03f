/*
 * The administration's notifications screen: which users have a registered phone (with a test
 * push), the on/off settings of each notification type with the driver_offline hours, and the log
 * of sent notifications filtered by type. Every change is posted to the server, then the whole
 * screen reloads.
 */
package ma.bipassistance.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * Colors for this screen: dark titles, orange accents, red errors and green successes.
 */
val NtDark = Color(0xFF20242A)
val NtOrange = Color(0xFFF28C28)
val NtRed = Color(0xFFB3261E)
val NtGreen = Color(0xFF1E7B43)

/** One sent notification. */
data class NtLog(val type: String, val title: String, val user: String, val sentAt: String, val delivered: Boolean)

/**
 * A linked map keeps this order. That order sets the order of the settings' labels and of the type
 * filter, which follows "Tous".
 */
val NtSettingLabels: Map<String, String> = linkedMapOf(
    "new_mission" to "Nouvelle mission (alarme chauffeur)",
    "mission_accepted" to "Mission acceptée",
    "mission_timeout" to "Mission non acceptée à temps",
    "mission_to_validate" to "Mission à valider",
    "mission_validated" to "Mission validée",
    "mission_refused" to "Mission refusée",
    "driver_offline" to "Chauffeur sans GPS",
    "fuel_alert" to "Alerte carburant",
    "oil_alert" to "Vidange à faire",
    "deadline_alert" to "Échéance véhicule",
    "finance_pending" to "Dépense à valider",
)

/**
 * An outlined field with the screen's rounded corners and orange focus colors; the other
 * parameters pass through unchanged.
 */
@Composable
fun BipField(
    value: String,
    onValueChange: (String) -> Unit,
    label: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    singleLine: Boolean = false,
) {
    OutlinedTextField(
        value = value, onValueChange = onValueChange, label = label, modifier = modifier,
        keyboardOptions = keyboardOptions, singleLine = singleLine, shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = NtOrange, focusedLabelColor = NtOrange),
    )
}

/** Posts body; success shows the server's text in ok and runs onDone, failure fills message. */
fun notificationsAdminScreenPost(token: String, ok: MutableState<String?>, message: MutableState<String?>, body: JSONObject, onDone: (() -> Unit)? = null) {
    // An error, a missing answer and a false success flag all take the failure branch.
    runApi("notifications-admin.php", token, "POST", body) { r, e ->
        if (e == null && r != null && r.optBoolean("success")) {
            // A blank server message falls back to "Enregistré.".
            ok.value = r.optString("message").ifBlank { "Enregistré." }
            // Clears any earlier error so only the success line shows.
            message.value = null
            // onDone runs only on success, after both messages are set.
            onDone?.invoke()
        } else {
            // Clears the success line so only the error shows.
            ok.value = null
            message.value = e ?: r?.optString("message").orEmpty().ifBlank { "Action refusée." }
        }
    }
}

/** Loads users, settings and the log of the chosen type (index 0 of types is every type). */
fun notificationsAdminScreenLoad(
    token: String, types: List<String>, loading: MutableState<Boolean>, tab: MutableState<Int>,
    users: MutableState<List<NtUser>>, message: MutableState<String?>, typeIdx: MutableState<Int>,
    log: MutableState<List<NtLog>>, settings: MutableState<List<NtSetting>>,
) {
    // Set here and cleared when the answer arrives, whatever its outcome.
    loading.value = true
    // Index 0 and any out-of-range index both send an empty type; index 7 sends driver_offline.
    runApi("notifications-admin.php?type=" + types.getOrElse(typeIdx.value) { "" }, token) { r, e ->
        loading.value = false
        // On failure the lists keep their old content; a null e with a null r clears the message.
        if (e != null || r == null) { message.value = e; return@runApi }
        users.value = r.list("users") { NtUser(it.optInt("id"), it.optString("name"), it.optString("role"), it.optInt("devices"), it.optString("last_seen")) }
        // isNull is true for a missing key as well as for a JSON null, so both give a null value.
        settings.value = r.list("settings") { NtSetting(it.optString("name"), it.optBoolean("enabled"), if (it.isNull("value")) null else it.optInt("value")) }
        log.value = r.list("log") { NtLog(it.optString("type"), it.optString("title"), it.optString("user"), it.optString("sent_at"), it.optBoolean("delivered")) }
        // Keeps the tab index within the three tabs.
        if (tab.value !in 0..2) tab.value = 0
    }
}

fun notificationsAdminScreenSetHours(hours: MutableState<String>, hour: String) {
    // Only digits are kept, at most two: "1a5x9" becomes "15".
    hours.value = hour.filter { it.isDigit() }.take(2)
}

/** A switch alone toggles the setting; a value goes with the hours through SetSettingAction. */
fun saveNtSetting(
    token: String, types: List<String>, name: String, enabled: Boolean, value: Int?,
    loading: MutableState<Boolean>, tab: MutableState<Int>, users: MutableState<List<NtUser>>,
    message: MutableState<String?>, typeIdx: MutableState<Int>, log: MutableState<List<NtLog>>,
    settings: MutableState<List<NtSetting>>, ok: MutableState<String?>,
) {
    if (value == null) {
        // The toggle object is built and invoked at once with the new enabled state.
        NotificationsAdminSettingToggle(name, token, types, loading, tab, users, message, typeIdx, log, settings, ok)(enabled)
    } else {
        // A fresh hours state is made from value, so the save uses this value rather than the
        // screen's hours field.
        SetSettingAction(name, NtSetting(name, enabled, value), mutableStateOf(value.toString()), token, types, loading, tab, users, message, typeIdx, log, settings, ok)()
    }
}

fun postSetting(token: String, ok: MutableState<String?>, message: MutableState<String?>, obj: JSONObject, cb: SettingSavedCallback) {
    // cb is a NotificationsAdminReload passed as onDone, so the screen reloads only after a
    // successful save.
    notificationsAdminScreenPost(token, ok, message, obj, cb)
}

/** Reloads the screen once a setting is saved: the same reload as the screen's button. */
typealias SettingSavedCallback = NotificationsAdminReload

@Composable
private fun NtCard(content: @Composable () -> Unit) {
    // White rounded card used by the settings and log tabs.
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) { content() }
}

@Composable
fun NotificationsAdminScreen(token: String) {
    // The "" at index 0 is the "Tous" choice; the other entries follow NtSettingLabels' order.
    val types = remember { listOf("") + NtSettingLabels.keys }
    val loading = remember { mutableStateOf(false) }
    val tab = remember { mutableStateOf(0) }
    val users = remember { mutableStateOf<List<NtUser>>(emptyList()) }
    val message = remember { mutableStateOf<String?>(null) }
    val typeIdx = remember { mutableStateOf(0) }
    val log = remember { mutableStateOf<List<NtLog>>(emptyList()) }
    val settings = remember { mutableStateOf<List<NtSetting>>(emptyList()) }
    val ok = remember { mutableStateOf<String?>(null) }
    // Holds "2" until a saved driver_offline value arrives.
    val hours = remember { mutableStateOf("2") }
    // remember(token) rebuilds the reload when the token changes; the reload writes into the
    // states above.
    val reload = remember(token) { NotificationsAdminReload(token, types, loading, tab, users, message, typeIdx, log, settings) }
    // Runs on first show, on a token change, on a new type filter and whenever refreshTick moves.
    LaunchedEffect(token, typeIdx.value, BipSession.refreshTick) { reload() }
    // The hours field starts from the saved driver_offline value.
    LaunchedEffect(settings.value) {
        // Runs after every load, so a typed but unsaved hours value is replaced by the saved one.
        settings.value.firstOrNull { it.name == "driver_offline" }?.value?.let { NotificationsAdminHoursSelected(hours)(it.toString()) }
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        TabRow(selectedTabIndex = tab.value) {
            listOf("Téléphones", "Réglages", "Historique").forEachIndexed { i, t ->
                Tab(selected = tab.value == i, onClick = { tab.value = i }, text = { Text(t) })
            }
        }
        ok.value?.let { Text(it, color = NtGreen, fontSize = 13.sp) }
        message.value?.let { Text(it, color = NtRed, fontSize = 13.sp) }
        if (loading.value) LinearProgressIndicator(Modifier.fillMaxWidth(), color = NtOrange)
        // The same reload object serves as the button's click handler.
        TextButton(onClick = reload) { Text("Actualiser", color = NtOrange) }
        when (tab.value) {
            0 -> {
                val list = users.value
                LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Rows are keyed by user id, with each entry cast to NtUser.
                    items(list.size, key = NotifAdminItemKey({ (it as NtUser).id }, list), contentType = NotifAdminItemContentType(NotifAdminItemNoKey, list)) { i ->
                        Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
                            // The row is built, then drawn in the card's ColumnScope.
                            NotificationsAdminUserRow(list[i], token, ok, message)(this)
                        }
                    }
                }
            }
            1 -> {
                val list = settings.value
                LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Rows are keyed by setting name.
                    items(list.size, key = ItemKeyLambda({ (it as NtSetting).name }, list), contentType = ItemContentTypeLambda(NullContentType, list)) { i ->
                        NtCard { NotifAdminSettingColumn(list[i].name, list[i], token, types, loading, tab, users, message, typeIdx, log, settings, ok, hours) }
                    }
                }
            }
            else -> {
                // The empty type has no label and shows as "Tous"; picking an entry changes
                // typeIdx, which reloads through the LaunchedEffect above.
                FilterDropdown("Type", types.map { NtSettingLabels[it] ?: "Tous" }, typeIdx.value, Modifier.fillMaxWidth()) { typeIdx.value = it }
                val list = log.value
                LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // No key is given, so log rows are identified by position.
                    items(list.size, contentType = ItemContentTypeLambda(ItemKeyDefault, list)) { i ->
                        val l = list[i]
                        NtCard {
                            Column(Modifier.padding(10.dp)) {
                                Text(l.title, color = NtDark, fontWeight = FontWeight.Bold)
                                // An unknown type shows its raw name, and the sent time is cut to
                                // 16 characters.
                                Text("${NtSettingLabels[l.type] ?: l.type} → ${l.user} · ${l.sentAt.take(16)}", color = Color.Gray, fontSize = 12.sp)
                                // delivered picks both the text and its color.
                                Text(if (l.delivered) "✅ Reçue" else "❌ Non remise", color = if (l.delivered) NtGreen else NtRed, fontSize = 12.sp)
                            }
                        }
                    }
                }
            }
        }
    }
}

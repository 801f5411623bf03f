/*
 * The administration's client list: loaded from the server, ranked by revenue, by missions or by
 * the most recent mission, each client opening the list of its missions.
 */
package ma.bipassistance.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

val ClDark = Color(0xFF20242A)

/** "0612345678" shows as "06 12 34 56 78"; other forms are kept, a blank one is a dash. */
fun clPhone(phone: String): String {
    // Only the digits are compared, so "06-12-34-56-78" becomes "06 12 34 56 78". A number such as
    // "+212612345678" has 12 digits and is kept as typed.
    val d = phone.filter { it.isDigit() }
    return when {
        // The blank test comes first, so an empty or whitespace-only phone gives the dash.
        phone.isBlank() -> "—"
        d.length == 10 && d.startsWith("0") -> d.chunked(2).joinToString(" ")
        else -> phone
    }
}

/**
 * No decimals and French grouping: 1234567.5 rounds half up and shows as "1 234 568 MAD".
 */
fun clMad(v: Double): String = "%,.0f".format(Locale.FRANCE, v) + " MAD"

/**
 * An unknown tag is shown in upper case, and an empty tag gives an empty label.
 */
fun clTagLabel(tag: String): String = when (tag) {
    "vip" -> "⭐ VIP"
    "fidele" -> "FIDÈLE"
    "nouveau" -> "NOUVEAU"
    "impaye" -> "IMPAYÉ"
    else -> tag.uppercase()
}

/**
 * Any tag outside the four known ones is gray.
 */
fun clTagColor(tag: String): Color = when (tag) {
    "vip" -> Color(0xFFB8860B)
    "fidele" -> Color(0xFF1E7B43)
    "nouveau" -> Color(0xFF1B5FAA)
    "impaye" -> Color(0xFFB3261E)
    else -> Color.Gray
}

/** The order the ranks follow: revenue first unless sort asks for missions or the latest. */
internal fun sortClients(list: List<ClClient>, sort: String): List<ClClient> = when (sort) {
    "missions" -> list.sortedByDescending { it.missions }
    "recent" -> list.sortedByDescending { it.lastMission }
    else -> list.sortedByDescending { it.revenue }
}

@Composable
fun ClientsScreen(token: String) {
    // sort, clients and openId are kept as state holders rather than delegated values, because
    // they are passed on to ClientsAdminItem.
    val sort = remember { mutableStateOf("revenue") }
    val clients = remember { mutableStateOf<List<ClClient>>(emptyList()) }
    val openId = remember { mutableStateOf(0) }
    // loaded is the list in server order, and clients is its sorted copy that the screen shows.
    var loaded by remember { mutableStateOf<List<ClClient>>(emptyList()) }
    var missions by remember { mutableStateOf<List<ClMission>>(emptyList()) }
    var message by remember { mutableStateOf("") }
    LaunchedEffect(token, BipSession.refreshTick) {
        runApi("clients.php", token) { r, e ->
            if (e != null) message = e else loaded = r.list("clients") {
                ClClient(it.optInt("id"), it.optString("phone"), it.optString("name"), it.optString("tag"), it.optString("last_mission"), it.optInt("missions"), it.optDouble("revenue", 0.0))
            }
        }
    }
    // The list is sorted again whenever a load arrives or the sort changes, so a refresh keeps the
    // chosen order.
    LaunchedEffect(loaded, sort.value) { clients.value = sortClients(loaded, sort.value) }
    // openId 0 means no client is open. Each change first clears the missions, so a newly opened
    // client never shows the previous client's missions.
    LaunchedEffect(openId.value) {
        missions = emptyList()
        if (openId.value != 0) runApi("clients.php?id=${openId.value}", token) { r, e ->
            if (e != null) message = e else missions = r.list("missions") {
                ClMission(it.optString("reference"), it.optString("status"), it.optString("created_at"), it.optDouble("price", 0.0), it.optString("driver"))
            }
        }
    }
    val sorts = listOf("revenue", "missions", "recent")
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Dropdown positions match the sorts list, so index 1 chooses "missions".
        FilterDropdown("Tri", listOf("Chiffre d'affaires", "Missions", "Plus récents"), sorts.indexOf(sort.value), Modifier.fillMaxWidth()) { sort.value = sorts[it] }
        if (message.isNotBlank()) Text(message, color = Color.Red, fontSize = 13.sp)
        val items = clients.value
        val item = ClientsAdminItem(items, openId, sort, clients)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(items.size, key = ClientsKeyAt({ it.id }, items), contentType = ClientsContentTypeAt({ null }, items)) { i -> item(this, i) }
        }
    }
    // The open client is looked up in the current list. If a reload no longer contains it, the
    // dialog closes while openId keeps its value.
    val open = clients.value.firstOrNull { it.id == openId.value }
    if (open != null) {
        AlertDialog(
            onDismissRequest = { openId.value = 0 },
            title = { Text(open.name.ifBlank { clPhone(open.phone) }) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    missions.forEach { Text("${it.reference} · ${it.status} · ${clMad(it.price)} · ${it.driver} · ${it.createdAt.take(10)}", fontSize = 12.sp) }
                }
            },
            confirmButton = { TextButton(onClick = { openId.value = 0 }) { Text("Fermer") } },
        )
    }
}

/*
 * The app's start: the sign-in with the accounts saved on this phone, then the tabs of the signed-in
 * account. A driver gets his missions, fuel, expenses and balance; an admin gets every screen of
 * the administration. The session restored at start, a switch of account and a logout all go
 * through BipSession, BipAccounts and BipPush; an expired session brings back the sign-in, a
 * notification's pendingRoute opens its tab and refreshTick reloads the open one.
 */
package ma.bipassistance.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * Tab titles double as the keys that Home's when matches and the values a pendingRoute is compared
 * with, so a renamed title must change in all three places. A driver's list has no admin-only
 * titles such as Validation.
 */
private val DriverTabs = listOf("Missions", "Carburant", "Finances", "Solde")
/**
 * The position in this list is the tab index kept in Home. Statistiques has no branch of its own
 * in Home's when and reaches its else branch.
 */
private val AdminTabs = listOf(
    "Missions", "Validation", "Paiements", "Clients", "Chauffeurs", "Carburant",
    "Finances", "Solde", "Notifications", "Statistiques",
)

@Composable
fun BipApp() {
    val context = LocalContext.current
    // The session that BipSession.load restores at start, or null, which shows the sign-in.
    // Setting it to a Saved value is what brings up Home.
    var session by remember { mutableStateOf(BipSession.load(context)) }
    // Password sign-in, a tap on a saved account and an account switch all end here. The steps
    // store the session, set the global token, remember the account and register push for the
    // token. The expired flag is cleared before session is set because the check below would
    // otherwise keep showing the sign-in even with a session present.
    val signIn: (String, String, String) -> Unit = { token, name, role ->
        BipSession.save(context, token, name, role)
        BipSession.authToken = token
        BipAccounts.add(context, name, role, token)
        BipPush.registerCurrentDevice(token)
        BipSession.expired = false
        session = BipSession.Saved(token, name, role)
    }
    MaterialTheme(colorScheme = lightColorScheme(primary = BipOrange)) {
        Surface(Modifier.fillMaxSize(), color = Color(0xFFF6F6F6)) {
            val s = session
            // Either no session or the expired flag shows the sign-in, even when a saved session
            // exists. Because signIn resets the flag, the next sign-in leads back to Home.
            if (s == null || BipSession.expired) {
                SignIn(signIn)
            } else {
                // A switch unregisters push for the old token before signIn registers the new one.
                // Ajouter un compte only sets session to null and leaves the stored session, the
                // global token and push untouched. Logout also clears the stored session and
                // blanks the global token.
                Home(
                    s,
                    onSwitch = { token, name, role -> BipPush.unregisterCurrentDevice(s.token); signIn(token, name, role) },
                    onAddAccount = { session = null },
                    onLogout = {
                        BipPush.unregisterCurrentDevice(s.token)
                        BipSession.clear(context)
                        BipSession.authToken = ""
                        session = null
                    },
                )
            }
        }
    }
}

/**
 * onSignedIn receives token, name and role in that order, matching signIn in BipApp.
 */
@Composable
private fun SignIn(onSignedIn: (String, String, String) -> Unit) {
    val context = LocalContext.current
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // The expiry notice is shown when the sign-in appears because the expired flag is set.
    var message by remember { mutableStateOf(if (BipSession.expired) "Session expirée : reconnectez-vous." else "") }
    // The saved accounts are read once, and read again only after one is removed below.
    var accounts by remember { mutableStateOf(BipAccounts.list(context)) }
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("BIP Assistance", color = BipDark, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        BipField(username, { username = it }, { Text("Identifiant") }, Modifier.fillMaxWidth(), singleLine = true)
        OutlinedTextField(
            password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Mot de passe") },
            singleLine = true, visualTransformation = PasswordVisualTransformation(),
        )
        // A blank field stops here without a request. Otherwise the username is trimmed, the
        // password is sent as typed, and login.php is called with an empty token. Sign-in needs no
        // error, a response and success true. For example, {"success":false,"message":""} shows
        // "Connexion refusée.", because the blank server message falls back to that text.
        Button(
            onClick = {
                if (username.isBlank() || password.isBlank()) {
                    message = "Saisissez votre identifiant et votre mot de passe."
                    // return@Button leaves only the click lambda, so no request is sent for empty
                    // fields.
                    return@Button
                }
                message = "Connexion…"
                runApi("login.php", "", "POST", JSONObject().put("username", username.trim()).put("password", password)) { r, e ->
                    if (e == null && r != null && r.optBoolean("success")) onSignedIn(r.optString("token"), r.optString("name"), r.optString("role"))
                    else message = e ?: r?.optString("message").orEmpty().ifBlank { "Connexion refusée." }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = BipOrange),
        ) { Text("Se connecter") }
        // The "Connexion…" progress text is shown in red like an error, because both use the same
        // message.
        if (message.isNotBlank()) Text(message, color = Color.Red, fontSize = 13.sp)
        if (accounts.isNotEmpty()) Text("Comptes enregistrés", color = BipDark, fontWeight = FontWeight.Bold)
        accounts.forEach { a ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A saved account signs in with its stored token through onSignedIn, and no login
                // request is made here.
                TextButton(onClick = { onSignedIn(a.token, a.name, a.role) }, Modifier.weight(1f)) { Text("${a.name} (${a.role})", color = BipDark) }
                // The account is removed by its token, then the list is re-read so the row
                // disappears.
                TextButton(onClick = { BipAccounts.remove(context, a.token); accounts = BipAccounts.list(context) }) { Text("Retirer ${a.name}", color = Color.Red) }
            }
        }
    }
}

@Composable
private fun Home(s: BipSession.Saved, onSwitch: (String, String, String) -> Unit, onAddAccount: () -> Unit, onLogout: () -> Unit) {
    val context = LocalContext.current
    // Only the exact role "admin" gets the admin tabs, and any other role value is treated as a
    // driver.
    val admin = s.role == "admin"
    val tabs = if (admin) AdminTabs else DriverTabs
    // The tab is remembered per token, so a switch of account starts again at the first tab. An
    // index kept from the ten admin tabs, such as 9, would be out of range for tabs[tab] with the
    // four driver tabs.
    var tab by remember(s.token) { mutableStateOf(0) }
    var accountsOpen by remember { mutableStateOf(false) }
    var queueInfo by remember { mutableStateOf("") }
    // This sets the global token again for the token being shown. It covers a session restored at
    // start, where signIn never ran.
    LaunchedEffect(s.token) {
        BipSession.authToken = s.token
        BipPush.promptFullScreenIntentIfNeeded(context)
    }
    // Tracking starts, and photos kept while offline leave, at each start and each refresh (so
    // also on returning from the location permission dialog).
    LaunchedEffect(s.token, BipSession.refreshTick) {
        // Only drivers are tracked, and admins skip location.
        if (!admin) BipLocation.startTracking(context)
        // The callback reports three counts, for example "Photos en attente : 2 envoyée(s), 1
        // refusée(s), 0 restante(s).". The line then stays until another flush replaces it.
        PhotoQueue.flush(context, s.token) { sent, rejected, remaining ->
            queueInfo = "Photos en attente : $sent envoyée(s), $rejected refusée(s), $remaining restante(s)."
        }
    }
    // The route is looked up among this role's tab titles, and a title the role lacks, such as
    // Validation for a driver, leaves the tab as it is. The route is cleared in both cases. That
    // change restarts this effect with null, which then does nothing.
    LaunchedEffect(BipSession.pendingRoute) {
        BipSession.pendingRoute?.let { route ->
            tabs.indexOf(route).takeIf { it >= 0 }?.let { tab = it }
            BipSession.pendingRoute = null
        }
    }
    UpdatePrompt()
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("${s.name} · ${if (admin) "Administration" else "Chauffeur"}", Modifier.weight(1f), color = BipDark, fontWeight = FontWeight.Bold)
            TextButton(onClick = { accountsOpen = true }) { Text("Comptes") }
            TextButton(onClick = onLogout) { Text("Déconnexion", color = Color.Red) }
        }
        // Only drivers see the location consent card.
        if (!admin) Box(Modifier.padding(horizontal = 12.dp)) { LocationConsentCard() }
        // The photo-queue summary appears only after a flush has reported once.
        if (queueInfo.isNotBlank()) Text(queueInfo, Modifier.padding(horizontal = 12.dp), color = Color.Gray, fontSize = 12.sp)
        ScrollableTabRow(selectedTabIndex = tab, edgePadding = 8.dp) {
            tabs.forEachIndexed { i, t -> Tab(selected = tab == i, onClick = { tab = i }, text = { Text(t) }) }
        }
        Box(Modifier.fillMaxSize().padding(12.dp)) {
            // The screen is chosen by title, not by index. Missions picks the admin or driver
            // screen by role, and any title with no branch opens StatisticsScreen.
            when (tabs[tab]) {
                "Missions" -> if (admin) MissionsAdminScreen(s.token) else DriverMissionsScreen(s.token)
                "Validation" -> ValidationScreen(s.token)
                "Paiements" -> PaymentsScreen(s.token)
                "Clients" -> ClientsScreen(s.token)
                "Chauffeurs" -> DriversScreen(s.token)
                "Carburant" -> FuelScreen(s.token)
                "Finances" -> FinanceScreen(s.token)
                "Solde" -> LedgerScreen(s.token)
                "Notifications" -> NotificationsAdminScreen(s.token)
                else -> StatisticsScreen(s.token)
            }
        }
    }
    if (accountsOpen) {
        // Because this remember sits inside the if, it is dropped when the dialog closes, so each
        // opening reads the saved accounts again.
        val accounts = remember { BipAccounts.list(context) }
        AlertDialog(
            onDismissRequest = { accountsOpen = false },
            title = { Text("Comptes") },
            text = {
                Column {
                    // The account in use is left out, and tapping another one closes the dialog
                    // before switching.
                    accounts.filter { it.token != s.token }.forEach { a ->
                        TextButton(onClick = { accountsOpen = false; onSwitch(a.token, a.name, a.role) }) { Text("${a.name} (${a.role})") }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { accountsOpen = false; onAddAccount() }) { Text("Ajouter un compte") } },
            dismissButton = { TextButton(onClick = { accountsOpen = false }) { Text("Fermer") } },
        )
    }
}

/** Loads endpoint on start and on each refresh; the screen shows its message or its lines. */
@Composable
private fun PlainList(token: String, endpoint: String, reload: Int = 0, lines: (JSONObject) -> List<String>) {
    // Rows keep the last successful load: an error changes the message but leaves the old rows on
    // screen.
    var rows by remember { mutableStateOf<List<String>>(emptyList()) }
    var message by remember { mutableStateOf("") }
    // The list reloads when the token, endpoint, reload value or refresh tick changes. None of the
    // screens in this file passes reload, so it stays 0.
    LaunchedEffect(token, endpoint, reload, BipSession.refreshTick) {
        // On an error the message becomes its text. It becomes empty when neither an error nor a
        // response came. On success the rows are replaced and the message is cleared.
        runApi(endpoint, token) { r, e -> if (e != null || r == null) message = e ?: "" else { rows = lines(r); message = "" } }
    }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (message.isNotBlank()) Text(message, color = Color.Red, fontSize = 13.sp)
        // The empty text shows only without a message, so an error with no rows shows just the
        // error.
        if (rows.isEmpty() && message.isBlank()) Text("Rien à afficher.", color = Color.Gray)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            items(rows) { line ->
                Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
                    Text(line, Modifier.padding(10.dp), color = BipDark, fontSize = 13.sp)
                }
            }
        }
    }
}

/**
 * Builds typed records from the fuel response, but only some of their fields reach the text lines.
 * The lines come in this order: the totals, then entries, vehicles, deadlines, profit and
 * assignments.
 */
internal fun parseFuel(r: JSONObject): List<String> {
    // Totals are optional, and a missing "totals" object gives null, which listOfNotNull later
    // drops.
    val totals = r.optJSONObject("totals")?.let {
        FuelTotals(it.optInt("count"), it.optDouble("amount", 0.0), it.optDouble("amount_driver", 0.0), it.optDouble("amount_station", 0.0),
            it.optDouble("liters", 0.0), it.optDouble("km", 0.0), it.optDouble("price_per_liter", 0.0), it.optDouble("l_per_100", 0.0),
            it.optDouble("l_per_km", 0.0), it.optDouble("mad_per_km", 0.0), it.optString("label"))
    }
    val entries = r.list("entries") {
        FuelEntry(it.optInt("id"), it.optInt("driver_id"), it.optString("driver_name"), it.optString("vehicle_label"), it.optDouble("amount", 0.0),
            it.optDouble("liters", 0.0), it.optDouble("price_per_liter", 0.0), it.optDouble("odometer", 0.0), it.optString("notes"),
            it.optString("alerts"), it.optBoolean("has_pump"), it.optBoolean("has_odo"), it.optBoolean("has_ticket"), it.optBoolean("is_full"),
            it.optBoolean("paid_by_station"), it.optDouble("liters_used", 0.0), it.optString("status"), it.optString("refusal_reason"),
            it.optString("created_at"), it.optDouble("km", 0.0), it.optDouble("l_per_100", 0.0), it.optDouble("l_per_km", 0.0), it.optDouble("mad_per_km", 0.0))
    }
    val vehicles = r.list("vehicles") {
        FuelVehicle(it.optInt("id"), it.optString("label"), it.optString("plate"), it.optDouble("tank", 0.0), it.optBoolean("active"),
            it.optInt("driver_id"), it.optString("driver_name"), it.optDouble("max_cost_per_km", 0.0), it.optDouble("max_l_per_100", 0.0),
            it.optInt("oil_interval"), it.optInt("oil_warning"), it.optDouble("last_oil_km", 0.0), it.optDouble("current_km", 0.0),
            it.optString("oil_state"), it.optDouble("oil_next", 0.0), it.optDouble("oil_remaining", 0.0))
    }
    val deadlines = r.list("deadlines") {
        FuelDeadline(it.optInt("id"), it.optInt("vehicle_id"), it.optString("vehicle_label"), it.optString("label"), it.optBoolean("is_km"),
            it.optString("due_date"), it.optDouble("due_km", 0.0), it.optString("state"), it.optDouble("remaining", 0.0))
    }
    val profit = r.list("profit") {
        FuelProfit(it.optString("label"), it.optInt("missions"), it.optDouble("revenue", 0.0), it.optDouble("mission_cost", 0.0), it.optDouble("fuel", 0.0),
            it.optDouble("km", 0.0), it.optDouble("margin", 0.0), it.optDouble("fuel_per_km", 0.0), it.optDouble("margin_per_km", 0.0))
    }
    val assign = r.list("assign") { FuelAssign(it.optString("driver"), it.optString("from"), it.optString("to")) }
    // "%.1f" rounds to one decimal and uses the device locale's separator. For example, with a
    // blank label, count 3, liters 120.46 and lPer100 8.24, the line reads "⛽ Total : 3 plein(s) ·
    // … · 120.5 L · 8.2 L/100 km", with the decimal comma in a French locale. Dates keep only the
    // first ten characters of createdAt. toInt drops the fraction, so 1499.9 km left shows 1499.
    return listOfNotNull(totals?.let { "⛽ ${it.label.ifBlank { "Total" }} : ${it.count} plein(s) · ${madText(it.amount)} · ${"%.1f".format(it.liters)} L · ${"%.1f".format(it.lPer100)} L/100 km" }) +
        entries.map { "${it.createdAt.take(10)} · ${it.driverName} · ${it.vehicleLabel} · ${madText(it.amount)} · ${"%.1f".format(it.liters)} L${if (it.isFull) " (plein)" else ""} · ${it.status}${if (it.alerts.isNotBlank()) " ⚠ " + it.alerts else ""}" } +
        vehicles.map { "🚚 ${it.label} ${it.plate} · ${it.driverName.ifBlank { "—" }} · vidange ${it.oilState} (${it.oilRemaining.toInt()} km)" } +
        deadlines.map { "📅 ${it.vehicleLabel} · ${it.label} · ${if (it.isKm) "${it.dueKm.toInt()} km" else it.dueDate} · ${it.state}" } +
        profit.map { "📈 ${it.label} · ${it.missions} mission(s) · marge ${madText(it.margin)}" } +
        assign.map { "🔁 ${it.driver} : ${it.from} → ${it.to}" }
}

@Composable
private fun FuelScreen(token: String) = PlainList(token, "fuel.php", lines = ::parseFuel)

@Composable
private fun FinanceScreen(token: String) = PlainList(token, "finance.php") { r ->
    r.list("entries") {
        FinanceEntry(it.optInt("id"), it.optInt("driver_id"), it.optString("driver_name"), it.optString("category"), it.optString("direction"),
            it.optDouble("amount", 0.0), it.optString("person"), it.optString("notes"), it.optBoolean("has_photo"), it.optString("status"),
            it.optString("refusal_reason"), it.optString("created_at"))
    }.map { "${it.createdAt.take(10)} · ${it.driverName} · ${it.category} · ${if (it.direction == "in") "+" else "-"}${madText(it.amount)} · ${it.status}${if (it.refusalReason.isNotBlank()) " (" + it.refusalReason + ")" else ""}" }
}

@Composable
private fun LedgerScreen(token: String) = PlainList(token, "ledger.php") { r ->
    r.list("drivers") { d ->
        LedgerDriver(d.optInt("id"), d.optString("name"), d.list("rows") {
            LedgerRow(it.optInt("mission_id"), it.optString("reference"), it.optString("date"), it.optString("type"),
                if (it.isNull("price")) null else it.optDouble("price"), it.optString("kind"), it.optDouble("amount", 0.0), it.optBoolean("settled"))
        }, d.optDouble("commission_due", 0.0), d.optDouble("cost_due", 0.0), d.optDouble("commission_collected", 0.0), d.optDouble("cost_paid", 0.0), d.optDouble("net_due", 0.0))
    }.flatMap { d ->
        listOf("💰 ${d.name} · solde ${madText(d.netDue)} (commissions ${madText(d.commissionDue)}, coûts ${madText(d.costDue)})") +
            d.rows.map { "   ${it.date.take(10)} · ${it.reference} · ${it.kind} · ${madText(it.amount)}${if (it.settled) " ✔" else ""}" }
    }
}

@Composable
private fun ValidationScreen(token: String) {
    var missions by remember { mutableStateOf<List<Mission>>(emptyList()) }
    var message by remember { mutableStateOf("") }
    var reload by remember { mutableStateOf(0) }
    // Missions reload on a token change, after each decision through reload, and on each refresh
    // tick.
    LaunchedEffect(token, reload, BipSession.refreshTick) {
        // An error only sets the message, and the list shown before stays.
        runApi("validation.php", token) { r, e -> if (e != null) message = e else missions = r.list("missions", ::parseMission) }
    }
    // Posts the action and the mission id, then reloads in both outcomes, so a decided mission
    // leaves the list. The message is the error, or else the server's message, which may be empty
    // and so clears it.
    fun decide(m: Mission, action: String) {
        runApi("validation.php", token, "POST", JSONObject().put("action", action).put("mission_id", m.id)) { r, e ->
            message = e ?: r?.optString("message").orEmpty()
            reload++
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (message.isNotBlank()) Text(message, color = Color.Gray, fontSize = 13.sp)
        if (missions.isEmpty()) Text("Aucune mission à valider.", color = Color.Gray)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Missions are keyed by id, so rows keep their identity across reloads.
            items(missions, key = { it.id }) { m ->
                MissionListCard(mission = m, isAdmin = true, onSelect = {}) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Button(onClick = { decide(m, "validate") }, Modifier.weight(1f), colors = ButtonDefaults.buttonColors(containerColor = ChGreen)) { Text("Valider ${m.reference}") }
                        Button(onClick = { decide(m, "refuse") }, Modifier.weight(1f), colors = ButtonDefaults.buttonColors(containerColor = Color.Red)) { Text("Refuser") }
                    }
                }
            }
        }
    }
}

/*
 * Missions as the app shows them: the JSON reader, the card, the texts and amounts, the photo
 * upload and the PDF of a mission, and the screens that list missions for a driver, for the
 * administration (by folder, with details and PDF) and for payments (select, then mark paid).
 */
package ma.bipassistance.mobile

import android.content.Context
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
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
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject

/**
 * Dark text color for the card's reference and driver lines and for the payments total.
 */
val BipDark = Color(0xFF20242A)
/**
 * Accent color for amounts, the loading bar and the main action buttons.
 */
val BipOrange = Color(0xFFF28C28)

/** Reads the objects of array name through f; a missing array gives an empty list. */
internal fun <T> JSONObject?.list(name: String, f: (JSONObject) -> T): List<T> {
    // A null receiver, a missing key or a value that is not an array all end here with an empty
    // list.
    val a = this?.optJSONArray(name) ?: return emptyList()
    // Entries that are not objects are skipped, and so are objects for which f gives null:
    // [{"id":1}, 5] yields one element.
    return (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let(f) }
}

/**
 * Arguments are positional, so their order must follow Mission's constructor. Absent keys read as
 * "", 0 or false, except admin_validation_status, which falls back to "non_soumise", and outcome,
 * which falls back to "service".
 */
internal fun parseMission(o: JSONObject) = Mission(
    o.optInt("id"), o.optString("reference"), o.optString("type"), o.optString("status"),
    o.optString("client_phone"), o.optString("sms_text"), o.optString("driver_name"), o.optString("created_at"),
    o.optString("admin_validation_status", "non_soumise"), o.optString("admin_rejection_reason"),
    o.optString("client_location"), o.optBoolean("has_support_image"), o.optString("vehicle_plate"),
    o.optString("outcome", "service"), o.optString("derangement_reason"), o.optString("price_amount"),
    o.optString("cost_amount"), o.optString("constat_kind"), o.optString("category"), o.optString("paid_at"),
    o.optString("completed_at"), o.optString("driver_phone"), o.optBoolean("is_external_driver"),
    o.optString("commission_amount"), o.optString("driver_notes"),
)

/** "depannage_lourd" gives "Depannage lourd", and a dérangement says so. */
fun missionTypeText(m: Mission): String =
    statKindLabel(m.type) + if (m.outcome == "derangement") " (dérangement)" else ""

/**
 * Cards, the PDF and the payment total all format money through this one function, so they show
 * amounts alike.
 */
fun madText(v: Double): String = statMad(v)

/** The mission's price; "1 250,50" and "1250.5" both read as 1250.5, anything else as 0. */
fun missionAmountValue(m: Mission): Double =
    m.priceAmount.replace(" ", "").replace(',', '.').toDoubleOrNull() ?: 0.0

/** 0 = en cours, 1 = terminée à valider, 2 = validée (dossier complet, PDF). */
fun adminFolder(m: Mission): Int = when {
    // Validation is checked first, so a validated mission lands in folder 2 whatever its status.
    m.adminValidationStatus == "validee" -> 2
    // A finished mission that is not validated waits in folder 1, whatever its admin status.
    m.status == "terminee" -> 1
    else -> 0
}

/**
 * Every character outside ASCII letters, digits, "_" and "-" becomes "_": the reference "AB/12 3"
 * gives "Mission_AB_12_3".
 */
fun missionPdfName(m: Mission): String = "Mission_" + m.reference.replace(Regex("[^A-Za-z0-9_-]"), "_")

fun uploadMissionPhoto(token: String, missionId: Int, bytes: ByteArray, mime: String, fileName: String, documentType: String, replaceId: Int?, cb: (JSONObject?, String?) -> Unit) {
    // NO_WRAP keeps the Base64 text on one line inside the JSON string.
    val body = JSONObject().put("mission_id", missionId).put("mime", mime).put("file_name", fileName)
        .put("document_type", documentType).put("data", Base64.encodeToString(bytes, Base64.NO_WRAP))
    // replace_id is sent only when an existing document is replaced; a new upload leaves the key
    // out.
    if (replaceId != null) body.put("replace_id", replaceId)
    // cb is handed straight to runApi and gets either the server's JSON or an error text.
    runApi("mission-photo.php", token, "POST", body, cb)
}

/** Builds the mission's PDF from its details and events and saves it through savePdfDocument. */
fun downloadMissionPdf(context: Context, token: String, mission: Mission, cb: (String) -> Unit) {
    // cb is called at least twice: first with this progress text, then with one result or error
    // text.
    cb("Préparation du PDF…")
    // Only the events come from this request; every header line uses the Mission already in hand.
    runApi("mission-detail.php?id=${mission.id}", token) { r, e ->
        if (e != null || r == null) { cb(e ?: "PDF impossible."); return@runApi }
        // Any exception while drawing or saving becomes a message, so cb always gets a string.
        cb(try {
            val doc = android.graphics.pdf.PdfDocument()
            // One page of 595 by 842 points, the A4 size at 72 points per inch, numbered 1.
            val page = doc.startPage(android.graphics.pdf.PdfDocument.PageInfo.Builder(595, 842, 1).create())
            val p = android.graphics.Paint().apply { textSize = 11f; isAntiAlias = true }
            // Baseline of the first line; each later line sits 16 points lower.
            var y = 50f
            val lines = listOf(
                "BIP ASSISTANCE - Mission ${mission.reference}", missionTypeText(mission), "Statut : ${mission.status}",
                "Client : ${mission.clientPhone}  ${mission.clientLocation}", "Chauffeur : ${mission.driverName}",
                "Véhicule : ${mission.vehiclePlate}", "Montant : ${madText(missionAmountValue(mission))}", "",
            ) + r.list("events") { it.optString("created_at").take(16) + "  " + it.optString("label") }
            // Eight header lines, the last one blank as a gap, put the first event at y = 50 + 8 ×
            // 16 = 178.
            lines.forEach { page.canvas.drawText(it, 40f, y, p); y += 16f }
            // The page must be finished before the document is written out.
            doc.finishPage(page)
            // Only the first element of the pair returned by savePdfDocument reaches cb.
            savePdfDocument(context, doc, missionPdfName(mission) + ".pdf").first
        } catch (ex: Exception) {
            "Impossible de créer le PDF : " + (ex.message ?: "erreur")
        })
    }
}

@Composable
fun MissionListCard(mission: Mission, isAdmin: Boolean, onSelect: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // The whole card is the click target for onSelect.
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onSelect),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row {
                // weight(1f) takes the free width, so the amount is pushed to the right edge.
                Text(mission.reference, Modifier.weight(1f), color = BipDark, fontWeight = FontWeight.Bold)
                Text(madText(missionAmountValue(mission)), color = BipOrange, fontWeight = FontWeight.Bold)
            }
            Text(missionTypeText(mission) + "  ·  " + mission.status, color = Color.Gray, fontSize = 12.sp)
            if (mission.clientLocation.isNotBlank()) Text("📍 " + mission.clientLocation, fontSize = 13.sp)
            // Only admins see the driver; an unassigned mission shows "non assignée".
            if (isAdmin) Text("🚚 " + mission.driverName.ifBlank { "non assignée" }, color = BipDark, fontSize = 13.sp)
            // At most the first 16 characters of created_at are shown.
            Text(mission.createdAt.take(16), color = Color.Gray, fontSize = 11.sp)
            // The caller's extra rows go below the standard lines, inside the same padded column.
            content()
        }
    }
}

/** Opens a mission's details: its events and dossier photos are loaded into the shared states. */
internal class MissionSelectAction(
    private val mission: Mission,
    private val token: String,
    private val selectedMission: MutableState<Any?>,
    private val dossierPhotos: MutableState<Any?>,
    private val events: MutableState<Any?>,
    private val eventsLoading: MutableState<Any?>,
    private val photosLoading: MutableState<Any?>,
    private val message: MutableState<Any?>,
) : () -> Unit {
    override fun invoke() {
        // The mission is set first so the details dialog opens at once, before the request
        // answers.
        selectedMission.value = mission
        // Both flags rise and fall together, since one request brings both the events and the
        // photos.
        eventsLoading.value = true
        photosLoading.value = true
        runApi("mission-detail.php?id=${mission.id}", token) { r, e ->
            eventsLoading.value = false
            // The flags are cleared before the error check, so a failure does not leave the
            // loading bar running.
            photosLoading.value = false
            if (e != null || r == null) { message.value = e ?: "Chargement impossible."; return@runApi }
            // Events use the same "created_at  label" line shape as the events in the PDF.
            events.value = r.list("events") { it.optString("created_at").take(16) + "  " + it.optString("label") }
            // Each photo shows as "document_type : file_name".
            dossierPhotos.value = r.list("photos") { it.optString("document_type") + " : " + it.optString("file_name") }
        }
    }
}

@Composable
fun DriverMissionsScreen(token: String) {
    val context = LocalContext.current
    var missions by remember { mutableStateOf<List<Mission>>(emptyList()) }
    var message by remember { mutableStateOf("") }
    var photoFor by remember { mutableStateOf<Mission?>(null) }
    // The callback reads photoFor when the result arrives, so the button must set it before
    // launching.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        val m = photoFor
        // The whole picked file is read into memory before the upload.
        val bytes = uri?.let { u -> context.contentResolver.openInputStream(u)?.use { it.readBytes() } }
        // A cancelled pick (null uri) or an unreadable stream ends here with no message.
        if (m == null || uri == null || bytes == null) return@rememberLauncherForActivityResult
        // When the resolver knows no type, the upload claims JPEG.
        val mime = context.contentResolver.getType(uri) ?: "image/jpeg"
        // The timestamp keeps names apart when one mission gets several photos; the ".jpg" suffix
        // is used whatever the type.
        val name = "photo_${m.id}_${System.currentTimeMillis()}.jpg"
        message = "Envoi de la photo…"
        // A null replaceId means the upload is always a new photo, never a replacement.
        uploadMissionPhoto(token, m.id, bytes, mime, name, "photo", null) { r, e ->
            message = when {
                // Network or server failure: the photo waits in the queue for the next flush.
                e != null -> if (PhotoQueue.add(context, m.id, bytes, mime, name, "photo", null)) "Hors ligne : la photo partira plus tard." else e
                // Only an explicit success flag counts; any other answer shows the server's
                // message or "Photo refusée.".
                r != null && r.optBoolean("success") -> "Photo envoyée."
                else -> r?.optString("message").orEmpty().ifBlank { "Photo refusée." }
            }
        }
    }
    // The list reloads when the token changes or BipSession.refreshTick moves.
    LaunchedEffect(token, BipSession.refreshTick) {
        // On error the previous list stays and only the message changes.
        runApi("missions.php", token) { r, e -> if (e != null) message = e else missions = r.list("missions", ::parseMission) }
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (message.isNotBlank()) Text(message, color = Color.Gray, fontSize = 13.sp)
        // This text also shows before the first load answers.
        if (missions.isEmpty()) Text("Aucune mission en cours.", color = Color.Gray)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Rows are keyed by id, so they keep their state when the list reloads.
            items(missions, key = { it.id }) { m ->
                MissionListCard(mission = m, isAdmin = false, onSelect = {}) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // photoFor is set before launch so the picker callback knows which mission
                        // the photo belongs to.
                        OutlinedButton(onClick = { photoFor = m; picker.launch("image/*") }, Modifier.weight(1f)) { Text("📷 Photo") }
                        // The button is disabled when the client has no phone.
                        OutlinedButton(onClick = { openWhatsAppBusiness(context, m.clientPhone, m.smsText) }, Modifier.weight(1f), enabled = m.clientPhone.isNotBlank()) { Text("WhatsApp") }
                    }
                    Button(
                        onClick = { sendTrackingLinkToClient(context, token, m.id, m.clientPhone) { message = it } },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = BipOrange),
                    ) { Text("Envoyer le lien de suivi") }
                }
            }
        }
    }
}

@Composable
fun MissionsAdminScreen(token: String) {
    val context = LocalContext.current
    var missions by remember { mutableStateOf<List<Mission>>(emptyList()) }
    // The values 0, 1 and 2 match adminFolder's results and the dropdown's order.
    var folder by remember { mutableStateOf(0) }
    // These states are typed Any? because MissionSelectAction takes MutableState<Any?>; the
    // readers below cast them back.
    val selectedMission = remember { mutableStateOf<Any?>(null) }
    val dossierPhotos = remember { mutableStateOf<Any?>(null) }
    val events = remember { mutableStateOf<Any?>(null) }
    // The flags start false, so no bar shows before a mission is opened.
    val eventsLoading = remember { mutableStateOf<Any?>(false) }
    val photosLoading = remember { mutableStateOf<Any?>(false) }
    // null hides the red message; a String shows it.
    val message = remember { mutableStateOf<Any?>(null) }
    val pdfMessage = remember { mutableStateOf("") }
    LaunchedEffect(token, BipSession.refreshTick) {
        // Errors go to the red message; a success replaces the whole list.
        runApi("missions.php", token) { r, e -> if (e != null) message.value = e else missions = r.list("missions", ::parseMission) }
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Choosing a folder only refilters the loaded list; no new request is made.
        FilterDropdown("Dossier", listOf("En cours", "À valider", "Validées"), folder, Modifier.fillMaxWidth()) { folder = it }
        if (pdfMessage.value.isNotBlank()) Text(pdfMessage.value, color = Color.Gray, fontSize = 12.sp)
        (message.value as? String)?.let { Text(it, color = Color.Red, fontSize = 13.sp) }
        // The filtered list is recomputed on every composition from the full list and the folder.
        val items = missions.filter { adminFolder(it) == folder }
        val item = MissionItemContent(items, token, selectedMission, dossierPhotos, events, eventsLoading, photosLoading, message, context, pdfMessage)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The count and the key and content-type helpers all use the same filtered list, so
            // index i means the same mission in each.
            items(
                items.size,
                key = MissionItemsKey({ it.id }, items),
                contentType = MissionItemsContentType(MissionItemsNullKey, items),
            ) { i -> item(this, i) }
        }
    }
    (selectedMission.value as? Mission)?.let { m ->
        AlertDialog(
            onDismissRequest = { selectedMission.value = null },
            title = { Text(m.reference) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(missionTypeText(m) + " · " + m.clientPhone)
                    // The flags are Any?, so they are compared with true rather than used as
                    // Booleans.
                    if (eventsLoading.value == true || photosLoading.value == true) LinearProgressIndicator(Modifier.fillMaxWidth(), color = BipOrange)
                    (events.value as? List<*>)?.forEach { Text(it.toString(), fontSize = 12.sp) }
                    (dossierPhotos.value as? List<*>)?.forEach { Text("📷 $it", fontSize = 12.sp) }
                }
            },
            confirmButton = { TextButton(onClick = { selectedMission.value = null }) { Text("Fermer") } },
        )
    }
}

@Composable
fun PaymentsScreen(token: String) {
    // Typed List<Any> although it is filled with Mission; readers cast or filter back.
    var loaded by remember { mutableStateOf<List<Any>>(emptyList()) }
    // Holds mission ids, not list positions.
    val selected = remember { mutableStateOf<Set<Int>>(emptySet()) }
    var message by remember { mutableStateOf("") }
    // Bumping this counter reruns the LaunchedEffect below and reloads the list.
    var reload by remember { mutableStateOf(0) }
    LaunchedEffect(token, reload, BipSession.refreshTick) {
        runApi("payments.php", token) { r, e -> if (e != null) message = e else loaded = r.list("missions", ::parseMission) }
    }
    // Read once per composition, so the list's count and its item drawer see the same list.
    val missions = loaded
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Only selected ids found in the loaded list are summed: selecting "100" and "50,5" gives
        // 150.5.
        val total = missions.filterIsInstance<Mission>().filter { it.id in selected.value }.sumOf { missionAmountValue(it) }
        // The count is the size of the id set, while the total counts only ids present in the
        // list.
        Text("${selected.value.size} sélectionnée(s) · ${madText(total)}", color = BipDark, fontWeight = FontWeight.Bold)
        Button(
            onClick = {
                val body = JSONObject().put("action", "mark_paid").put("mission_ids", JSONArray(selected.value.toList()))
                runApi("payments.php", token, "POST", body) { r, e ->
                    message = e ?: "${r?.optInt("paid")} mission(s) marquée(s) payée(s)."
                    // On success the selection is emptied and the list reloaded; on error the
                    // selection stays, ready for a retry.
                    if (e == null) { selected.value = emptySet(); reload++ }
                }
            },
            enabled = selected.value.isNotEmpty(),
            colors = ButtonDefaults.buttonColors(containerColor = BipOrange),
        ) { Text("Marquer payées") }
        if (message.isNotBlank()) Text(message, color = Color.Gray, fontSize = 13.sp)
        // Built from the same snapshot as the count below.
        val item = PaymentsPanelMissionItem(missions, selected, true)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The key helper casts each entry to Mission to use its id.
            items(
                missions.size,
                key = PaymentsPanelItemKey({ (it as Mission).id }, missions),
                contentType = PaymentsPanelContentType(PaymentsPanelNullContentType, missions),
            ) { i -> item(this, i) }
        }
    }
}

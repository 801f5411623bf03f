/*
 * The administration's drivers screen: own drivers and external (subcontracted) drivers of the
 * chosen category, with a form to create or edit either kind, a delete confirmation, the location
 * request dialog, the missions followed by an external driver and its insurance date. The card
 * actions only fill the shared states that this screen observes.
 */
package ma.bipassistance.mobile

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

val ChDark = Color(0xFF20242A)
val ChGreen = Color(0xFF1E7B43)
val ChOrange = Color(0xFFF28C28)

/**
 * Money on this screen is shown the same way as elsewhere, through madText.
 */
fun chMoney(v: Double): String = madText(v)

/** The title a driver of category cat has when none is set. */
fun defaultJobTitle(cat: String): String = when (cat) {
    "constat" -> "Agent constat"
    "remorquage" -> "Chauffeur remorqueur"
    else -> "Chauffeur dépanneur"
}

/**
 * A missing "active" counts as true, while the other booleans default to false.
 */
internal fun parseDriver(o: JSONObject) = Driver(
    o.optInt("id"), o.optString("full_name"), o.optString("username"), o.optString("email"), o.optString("phone"),
    o.optString("cin"), o.optBoolean("active", true), o.optBoolean("has_photo"), o.optString("job_title"),
    o.optBoolean("is_external"), o.optString("default_commission"), o.optString("note"),
)

/** Initials in a circle, replaced by the driver's photo once loaded; version reloads it. */
@Composable
fun DriverAvatar(token: String, driverId: Int, fullName: String, sizeDp: Dp, version: Int, contentMayExist: Boolean) {
    // The photo is remembered per driver and version, so a new version shows the initials again
    // until the new load arrives.
    var photo by remember(driverId, version) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(driverId, version, contentMayExist) {
        // Nothing is requested when contentMayExist is false. The version also goes into the URL.
        // Errors are ignored, and a blank "data" field or bytes that do not decode leave the
        // initials.
        if (contentMayExist) runApi("driver-photo.php?id=$driverId&v=$version", token) { r, _ ->
            val bytes = r?.optString("data")?.takeIf { it.isNotBlank() }?.let { Base64.decode(it, Base64.DEFAULT) }
            photo = bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() }
        }
    }
    Box(Modifier.size(sizeDp).clip(CircleShape).background(ChOrange), contentAlignment = Alignment.Center) {
        val p = photo
        if (p != null) Image(p, fullName, Modifier.size(sizeDp), contentScale = ContentScale.Crop)
        else Text(fullName.split(" ").filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1).uppercase() }, color = Color.White, fontWeight = FontWeight.Bold)
    }
}

private fun startOrIgnore(context: Context, intent: Intent) {
    // FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity start the intent. Any failure,
    // such as no app handling the intent, is ignored.
    try { context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Exception) { }
}

internal class DriverContactAction(private val context: Context, private val driver: Driver) : () -> Unit {
    /**
     * ACTION_DIAL opens the dialer with the number filled in but does not place the call.
     */
    override fun invoke() = startOrIgnore(context, Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + driver.phone.trim())))
}

internal class DriverMessageAction(private val context: Context, private val driver: Driver) : () -> Unit {
    /**
     * The SMS app opens addressed to the driver's trimmed phone, with an empty message.
     */
    override fun invoke() = startOrIgnore(context, Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + driver.phone.trim())))
}

/**
 * The edited driver is set before the form is shown, and the form is keyed on that driver's id.
 */
internal fun editExternalDriver(driver: Driver, extEditing: MutableState<Driver?>, showExtForm: MutableState<Boolean>): () -> Unit =
    { extEditing.value = driver; showExtForm.value = true }

/** Opens the missions that the external driver follows (sous-traitance). */
internal fun driverSubAction(driver: Driver, subState: MutableState<String?>): () -> Unit = { subState.value = driver.id.toString() }

internal fun insuranceAction(driver: Driver, insuranceFor: MutableState<Driver?>): () -> Unit = { insuranceFor.value = driver }

internal fun deleteDriverAction(driver: Driver, driverToDelete: MutableState<Driver?>): () -> Unit = { driverToDelete.value = driver }

/** A form shown above the list: title, fields, then Annuler and Enregistrer. */
@Composable
private fun InlineForm(title: String, onCancel: () -> Unit, onSave: () -> Unit, fields: @Composable () -> Unit) {
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title, color = ChDark, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            fields()
            Row {
                TextButton(onClick = onCancel) { Text("Annuler") }
                TextButton(onClick = onSave) { Text("Enregistrer", color = ChOrange) }
            }
        }
    }
}

/**
 * The fields are remembered without a key and start from driver, so a caller must key this form to
 * reset it for another driver. extra holds the commission for an external driver and the password
 * for an own driver.
 */
@Composable
private fun DriverForm(token: String, driver: Driver?, external: Boolean, cat: String, onDone: (String?) -> Unit) {
    var fullName by remember { mutableStateOf(driver?.fullName.orEmpty()) }
    var username by remember { mutableStateOf(driver?.username.orEmpty()) }
    var phone by remember { mutableStateOf(driver?.phone.orEmpty()) }
    var cin by remember { mutableStateOf(driver?.cin.orEmpty()) }
    var extra by remember { mutableStateOf(if (external) driver?.defaultCommission.orEmpty() else "") }
    var note by remember { mutableStateOf(driver?.note.orEmpty()) }
    var active by remember { mutableStateOf(driver?.active ?: true) }
    var error by remember { mutableStateOf("") }
    // Annuler reports null. A successful save reports its message, and a refusal stays in the form
    // as an error.
    InlineForm(if (driver == null) "Nouveau chauffeur" else "Modifier ${driver.fullName}", { onDone(null) }, {
        // id 0 marks a new driver. The category sent is the one picked on the screen, not a value
        // stored on the driver.
        val body = JSONObject().put("action", "save").put("id", driver?.id ?: 0).put("external", external)
            .put("category", cat).put("full_name", fullName.trim()).put("phone", phone.trim()).put("active", active)
        // An external driver sends a commission and a note. An own driver sends an identifier, a
        // CIN and a password, which is the only field sent untrimmed.
        if (external) body.put("default_commission", extra.trim()).put("note", note.trim())
        else body.put("username", username.trim()).put("cin", cin.trim()).put("password", extra)
        // The save counts only with no error, a response and success true.
        runApi("drivers.php", token, "POST", body) { r, e ->
            if (e == null && r != null && r.optBoolean("success")) onDone("Chauffeur enregistré.")
            else error = e ?: r?.optString("message").orEmpty().ifBlank { "Enregistrement refusé." }
        }
    }) {
        BipField(fullName, { fullName = it }, { Text("Nom complet") }, singleLine = true)
        BipField(phone, { phone = it }, { Text("Téléphone") }, singleLine = true)
        if (external) {
            BipField(extra, { extra = it }, { Text("Commission habituelle") }, singleLine = true)
            BipField(note, { note = it }, { Text("Note") })
        } else {
            BipField(username, { username = it }, { Text("Identifiant") }, singleLine = true)
            BipField(cin, { cin = it }, { Text("CIN") }, singleLine = true)
            BipField(extra, { extra = it }, { Text(if (driver == null) "Mot de passe" else "Nouveau mot de passe") }, singleLine = true)
        }
        // A new driver starts out active.
        Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(active, { active = it }); Text("Compte actif") }
        if (error.isNotBlank()) Text(error, color = Color.Red, fontSize = 13.sp)
    }
}

@Composable
fun DriversScreen(token: String) {
    val context = LocalContext.current
    // This order matches the dropdown's labels, so an index maps to a category.
    val cats = listOf("depannage", "remorquage", "constat")
    val cat = remember { mutableStateOf("depannage") }
    var drivers by remember { mutableStateOf<List<Driver>>(emptyList()) }
    var message by remember { mutableStateOf("") }
    var reload by remember { mutableStateOf(0) }
    // Bumped after each save, so every avatar asks for its photo again.
    val photoVersion = remember { mutableStateOf(0) }
    // These holders are passed to the card helpers, which only set them. The screen reads them to
    // decide which forms and dialogs are open.
    val selectedDriver = remember { mutableStateOf<Driver?>(null) }
    val showForm = remember { mutableStateOf(false) }
    val extEditing = remember { mutableStateOf<Driver?>(null) }
    val showExtForm = remember { mutableStateOf(false) }
    val subState = remember { mutableStateOf<String?>(null) }
    val insuranceFor = remember { mutableStateOf<Driver?>(null) }
    val driverToDelete = remember { mutableStateOf<Driver?>(null) }
    val locateFor = remember { mutableStateOf<Driver?>(null) }
    // The list reloads on a token change, a category change, after a save or delete, and on a
    // refresh tick.
    LaunchedEffect(token, cat.value, reload, BipSession.refreshTick) {
        runApi("drivers.php?category=${cat.value}", token) { r, e -> if (e != null) message = e else drivers = r.list("drivers", ::parseDriver) }
    }
    // Both forms close in every case. Only a save message is shown, and it triggers a reload of
    // the list and of the photos.
    val done: (String?) -> Unit = { m -> showForm.value = false; showExtForm.value = false; if (m != null) { message = m; reload++; photoVersion.value++ } }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        FilterDropdown("Catégorie", listOf("Dépannage", "Remorquage", "Constat"), cats.indexOf(cat.value), Modifier.fillMaxWidth()) { cat.value = cats[it] }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // A null selection opens the form for a new driver.
            OutlinedButton(onClick = { selectedDriver.value = null; showForm.value = true }, Modifier.weight(1f)) { Text("+ Chauffeur") }
            OutlinedButton(onClick = { extEditing.value = null; showExtForm.value = true }, Modifier.weight(1f)) { Text("+ Externe") }
        }
        if (message.isNotBlank()) Text(message, color = Color.Gray, fontSize = 13.sp)
        // Keyed on the edited driver, so that the form's fields start again from the driver it now edits.
        if (showForm.value) key(selectedDriver.value?.id) { DriverForm(token, selectedDriver.value, false, cat.value, done) }
        if (showExtForm.value) key(extEditing.value?.id) { DriverForm(token, extEditing.value, true, cat.value, done) }
        // Closing always clears insuranceFor, while a message appears only after a save.
        insuranceFor.value?.let { d -> InsuranceForm(token, d) { m -> insuranceFor.value = null; if (m != null) message = m } }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(drivers, key = { it.id }) { d ->
                val edit = remember(d) { SelectDriverAndShowForm(d, selectedDriver, showForm) }
                Card(
                    modifier = Modifier.fillMaxWidth().then(if (d.isExternal) Modifier else Modifier.clickable(onClick = edit)),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = Color.White),
                ) {
                    when {
                        // The call returns a function, which is applied to the card's content
                        // scope.
                        d.isExternal -> ExternalDriverCardContent(d, ChOrange, cat, context, extEditing, showExtForm, subState, insuranceFor, driverToDelete)(this)
                        // A disabled account cannot be located: its card has no Localiser button.
                        d.active -> DriverCardContent(token, d, photoVersion, ChOrange, cat, driverToDelete, locateFor)
                        else -> DriverCardContent(token, d, photoVersion, driverToDelete)
                    }
                }
            }
        }
    }
    // The dialog stays open until the server answers. It then closes in both outcomes and the list
    // reloads, showing the error, the server's message, or "Chauffeur supprimé.".
    driverToDelete.value?.let { d ->
        AlertDialog(
            onDismissRequest = { driverToDelete.value = null },
            title = { Text("Supprimer ${d.fullName} ?") },
            text = { Text("Le compte et son accès à l'application seront supprimés.") },
            confirmButton = {
                TextButton(onClick = {
                    runApi("drivers.php", token, "POST", JSONObject().put("action", "delete").put("id", d.id)) { r, e ->
                        driverToDelete.value = null
                        message = e ?: r?.optString("message").orEmpty().ifBlank { "Chauffeur supprimé." }
                        reload++
                    }
                }) { Text("Supprimer", color = Color.Red) }
            },
            dismissButton = { TextButton(onClick = { driverToDelete.value = null }) { Text("Annuler") } },
        )
    }
    // The location dialog opens for the driver set by the card's Localiser button and closes by
    // clearing it.
    locateFor.value?.let { d -> DriverLocationDialog(token, d.id, d.fullName) { locateFor.value = null } }
    // The driver id kept as text opens the follow-up dialog, and closing clears it.
    subState.value?.let { id -> ExternalFollowDialog(token, id, context) { subState.value = null } }
}

/** Missions handed to one external driver, each with its SMS ready to send. */
@Composable
private fun ExternalFollowDialog(token: String, driverId: String, context: Context, onClose: () -> Unit) {
    var follows by remember { mutableStateOf<List<ExtFollow>>(emptyList()) }
    // Loaded once per driver, and errors are ignored, so a failed load shows "Aucune mission en
    // cours.".
    LaunchedEffect(driverId) {
        runApi("drivers.php?follow=$driverId", token) { r, _ ->
            val driver = r?.optJSONObject("driver")?.let(::parseDriver)
            // Missions are read only when the response includes the driver. Each follow-up carries
            // that driver's phone for its SMS.
            if (driver != null) follows = r.list("missions") {
                ExtFollow(it.optInt("id"), it.optString("reference"), driver, it.optString("type"), driver.phone, it.optString("location"), it.optString("sms"))
            }
        }
    }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Sous-traitance") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                if (follows.isEmpty()) Text("Aucune mission en cours.", color = Color.Gray)
                follows.forEach { f ->
                    Text("${f.reference} · ${f.type} · ${f.location}", color = ChDark, fontSize = 13.sp)
                    OutlinedButton(onClick = {
                        startOrIgnore(context, Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + f.phone)).putExtra("sms_body", f.sms))
                    }) { Text("Envoyer le SMS à ${f.driver.fullName}") }
                }
            }
        },
        confirmButton = { TextButton(onClick = onClose) { Text("Fermer") } },
    )
}

@Composable
private fun InsuranceForm(token: String, driver: Driver, onDone: (String?) -> Unit) {
    var until by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    InlineForm("Assurance · ${driver.fullName}", { onDone(null) }, {
        // The date is sent trimmed and checked only by the server; the format appears only in the
        // field label. A refusal keeps the form open and shows the error.
        runApi("drivers.php", token, "POST", JSONObject().put("action", "insurance").put("id", driver.id).put("until", until.trim())) { r, e ->
            if (e == null && r != null && r.optBoolean("success")) onDone("Assurance enregistrée.")
            else error = e ?: r?.optString("message").orEmpty().ifBlank { "Date refusée." }
        }
    }) {
        BipField(until, { until = it }, { Text("Valable jusqu'au (AAAA-MM-JJ)") }, singleLine = true)
        if (error.isNotBlank()) Text(error, color = Color.Red, fontSize = 13.sp)
    }
}

/*
 * Answers a remote location request by finding the best available fix and POSTing it, or an error
 * code, to the location endpoint with the session's bearer token. handleRequest resolves the
 * token, checks permission, then calls bestFix, which tries one live update per enabled provider
 * through currentOnce before falling back to a recent last-known fix. currentOnce blocks its
 * caller for up to the timeout, so requests are expected to run off the main thread; below API R
 * the listener is delivered on the main looper and would never fire while that thread waits.
 */
package ma.bipassistance.mobile

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.function.Consumer
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

object BipLocation {

    // Maximum age of a cached fix accepted as fallback when no live fix
    // could be obtained in time.
    private const val fallbackMaxAgeMs = 15 * 60 * 1000L

    /**
     * Either fine or coarse permission counts as foreground access.
     */
    fun hasForeground(ctx: Context): Boolean {
        fun granted(p: String) =
            ctx.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED
        return granted(Manifest.permission.ACCESS_FINE_LOCATION)
            || granted(Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    /**
     * Below API 29 there is no separate background permission, so the check passes there.
     */
    fun hasBackground(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
            || ctx.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) ==
                PackageManager.PERMISSION_GRANTED

    fun handleRequest(ctx: Context) {
        // Falls back to the persisted session when the in-memory token is blank; if both are blank
        // nothing is sent, not even an error report.
        val token = BipSession.currentToken(ctx)
        if (token.isBlank()) return
        if (!hasForeground(ctx)) {
            // The server still gets a report, with an error code instead of coordinates.
            send(token, JSONObject().put("action", "report").put("error", "permission"))
            return
        }
        val fix = bestFix(ctx)
        if (fix == null) {
            send(token, JSONObject().put("action", "report").put("error", "unavailable"))
            return
        }
        // Example: a fix taken 90,500 ms ago reports 90; a fix stamped in the future gives 0, and
        // anything older than an hour is capped at 3600.
        val ageSec = ((System.currentTimeMillis() - fix.time) / 1000L).coerceIn(0L, 3600L)
        val body = JSONObject()
            .put("action", "report")
            .put("lat", fix.latitude)
            .put("lng", fix.longitude)
            .put("accuracy", fix.accuracy.toDouble())
            .put("fix_age", ageSec)
        send(token, body)
        // Shown after the send, whether or not the POST succeeded, since the reply is discarded.
        BipPush.showInfo(
            ctx, "locate", 0,
            "📍 Position partagée",
            "L'administration a demandé votre position.",
        )
    }

    /** Least-wrong fix available: live GPS, then network, then a recent cached fix. */
    private fun bestFix(ctx: Context): Location? {
        // Providers whose enabled check throws are treated as disabled.
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { runCatching { lm.isProviderEnabled(it) }.getOrDefault(false) }

        // 1. A live (or freshly updated) fix beats anything cached.
        for ((i, provider) in providers.withIndex()) {
            // The first enabled provider (GPS when on) gets 9 s and the next gets 5 s, so the
            // worst case waits 14 s before the cached fallback.
            val fix = currentOnce(lm, provider, timeoutMs = if (i == 0) 9000L else 5000L)
            if (fix != null) return fix
        }
        // 2. Newest last-known fix, accepted only if it is recent enough;
        //     otherwise null is returned and reported as unavailable.
        return providers
            .mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
            .filter { System.currentTimeMillis() - it.time < fallbackMaxAgeMs }
            .maxByOrNull { it.time }
    }

    @Suppress("MissingPermission") // gated by hasForeground() at the call sites
    private fun currentOnce(lm: LocationManager, provider: String, timeoutMs: Long): Location? {
        // Counted down once by whichever callback delivers; await then returns early.
        val latch = CountDownLatch(1)
        var result: Location? = null
        var listener: LocationListener? = null
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // The inline executor runs the consumer on the thread that delivers the result; a
                // null location also counts down, so the loop moves on to the next provider.
                lm.getCurrentLocation(
                    provider, null, Executor { it.run() },
                    Consumer { loc -> result = loc; latch.countDown() },
                )
            } else {
                listener = object : LocationListener {
                    override fun onLocationChanged(loc: Location) {
                        result = loc; latch.countDown()
                    }
                    @Deprecated("Deprecated in Java")
                    override fun onStatusChanged(p: String?, s: Int, e: Bundle?) {}
                    override fun onProviderEnabled(p: String) {}
                    override fun onProviderDisabled(p: String) {}
                }
                lm.requestSingleUpdate(provider, listener, Looper.getMainLooper())
            }
            // On timeout result is still null, and the caller tries the next provider.
            latch.await(timeoutMs, TimeUnit.MILLISECONDS)
            // The single update is cancelled, so a listener left without a fix doesn't stay registered.
            listener?.let { lm.removeUpdates(it) }
            return result
        } catch (_: Exception) {
            // SecurityException (permission revoked) or no provider — null.
        }
        return null
    }

    /** POST a JSON body to location.php; returns the JSON reply, or null on
     *  failure or an empty reply. */
    fun sendJson(auth: String, body: JSONObject): JSONObject? {
        val conn = try {
            (URL(bipUrl("https://api.mobile-service.example/mobile-api/location.php")).openConnection() as HttpURLConnection)
        } catch (_: Exception) {
            return null
        }
        return try {
            conn.requestMethod = "POST"
            conn.connectTimeout = 15000
            conn.readTimeout = 15000
            conn.doOutput = true
            conn.setRequestProperty("Authorization", "Bearer $auth")
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            // Error replies are read too, so a JSON error body from the server is still returned;
            // a reply that is not JSON throws and yields null.
            val stream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
            if (text.isNullOrBlank()) null else JSONObject(text)
        } catch (_: Exception) {
            null
        } finally {
            conn.disconnect()
        }
    }

    /**
     * The reply is ignored.
     */
    private fun send(token: String, body: JSONObject) { sendJson(token, body) }

    /** Starts the background tracking service (no-op without the
     *  foreground location permission). */
    fun startTracking(ctx: Context) {
        // Without foreground permission the service is not started at all.
        if (!hasForeground(ctx)) return
        try {
            ContextCompat.startForegroundService(
                ctx, Intent(ctx, BipTrackingService::class.java),
            )
        } catch (_: Exception) {
            // The system may refuse to start the foreground service; ignored.
        }
    }
}

/*
 * Asks the driver for location permission and lets the administration fetch a driver's position on
 * request. The consent card first shows a disclosure. Its button asks for fine and coarse
 * location, then for background location on Android 10 and later. The card hides itself once both
 * are granted. The dialog sends a request through runApi, polls for the driver's answer every 3
 * seconds, and shows the last known or fresh position with a map link. sendTrackingLinkToClient
 * creates a tracking link for a mission and opens WhatsApp Business with the client's number and
 * the server's message.
 */
// --- Localisation : consentement chauffeur + position à la demande -----------------
// La position n'est envoyée que lorsqu'elle est demandée.

private const val LOC_API = "https://api.service.example/mobile-api/"
/**
 * Accent colour for the consent button, the progress bar and the launcher buttons; it is public,
 * unlike the green and red.
 */
val LocOrange = Color(0xFFF28C28)
private val LocGreen = Color(0xFF1E7B43)
private val LocRed = Color(0xFFB3261E)

// Carte de consentement : le chauffeur autorise la localisation explicitement.
@Composable
fun LocationConsentCard() {
    val context = LocalContext.current
    // Both flags are read once when first composed and then refreshed only in the launcher
    // callbacks, so a permission changed in system settings shows up only on a new composition.
    var fg by remember { mutableStateOf(BipLocation.hasForeground(context)) }
    var bg by remember { mutableStateOf(BipLocation.hasBackground(context)) }

    val bgLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { bg = BipLocation.hasBackground(context) }

    val fgLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        // The foreground result is read back from the system rather than from the callback's map,
        // so granting only coarse location counts however hasForeground judges it.
        fg = BipLocation.hasForeground(context)
        // L'arrière-plan n'est demandé qu'une fois le premier plan accordé.
        if (fg && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !BipLocation.hasBackground(context)) {
            bgLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        }
        // launch returns before the user answers, so this value is the state from before the
        // background prompt; the later answer arrives through bgLauncher's callback.
        bg = BipLocation.hasBackground(context)
    }

    // Returning before the Card means a driver with both permissions sees nothing at all.
    if (fg && bg) return  // consentement complet déjà donné : la carte disparaît

    // La divulgation est affichée d'abord ; c'est le bouton qui déclenche la demande.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFFFFF4E6)),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("📍 Localisation", fontWeight = FontWeight.Bold, fontSize = 16.sp)
            Text(
                "L'administration peut demander votre position pendant le service, pour mieux vous " +
                "diriger. Votre téléphone n'est pas suivi en permanence : la position est envoyée " +
                "seulement sur demande, et vous en êtes informé.",
                fontSize = 13.sp,
            )
            // Shown only when foreground is granted but background is not, which is when the
            // button switches to "Terminer l'autorisation".
            if (fg && !bg) {
                Text(
                    "Dernière étape : choisissez « Toujours autoriser » dans les réglages qui vont s'ouvrir.",
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 13.sp,
                )
            }
            // If foreground is missing, the button asks for fine and coarse together. Otherwise it
            // asks only for background, and only on Android 10 or later.
            Button(
                onClick = {
                    if (!fg) fgLauncher.launch(
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                        )
                    ) else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        bgLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    }
                },
                modifier = Modifier.fillMaxWidth().heightIn(min = 46.dp),
                colors = ButtonDefaults.buttonColors(containerColor = LocOrange),
                shape = RoundedCornerShape(14.dp),
            ) { Text(if (!fg) "Autoriser la localisation" else "Terminer l'autorisation", fontWeight = FontWeight.Bold) }
        }
    }
}

/**
 * Truncating integer division picks the largest unit that fits. For example, 125 s gives "il y a 2
 * min" and 7300 s gives "il y a 2 h".
 */
private fun ageText(sec: Int): String = when {
    sec < 60 -> "à l'instant"
    sec < 3600 -> "il y a ${sec / 60} min"
    sec < 86400 -> "il y a ${sec / 3600} h"
    else -> "il y a ${sec / 86400} j"
}

// Boîte de dialogue : la dernière position connue + "mettre à jour maintenant".
// Le bouton demande une mise à jour puis recharge dès qu'elle arrive.
@Composable
fun DriverLocationDialog(token: String, driverId: Int, driverName: String, onClose: () -> Unit) {
    val context = LocalContext.current
    var status by remember { mutableStateOf("Envoi de la demande…") }
    var lat by remember { mutableStateOf<Double?>(null) }
    var lng by remember { mutableStateOf<Double?>(null) }
    var age by remember { mutableStateOf(0) }
    var accuracy by remember { mutableStateOf<Int?>(null) }
    var waiting by remember { mutableStateOf(true) }
    // True only after the server reports "done", which turns the position label green and changes
    // "Dernière position connue" to "Position actuelle".
    var fresh by remember { mutableStateOf(false) }
    // Incrémenté par le bouton de mise à jour : relance tout le cycle (demande + attente).
    var round by remember { mutableStateOf(0) }

    // Keyed on round, so each increment cancels any running cycle and starts a new one that resets
    // the flags and status.
    LaunchedEffect(round) {
        waiting = true; fresh = false
        status = "Envoi de la demande…"
        val ask = JSONObject().put("action", "request").put("driver_id", driverId)
        // A transport error or a reply with "sent" false sets waiting to false, which stops the
        // polling loop before or during its next check.
        runApi("location.php", token, "POST", ask) { r, e ->
            if (e != null) { status = e; waiting = false; return@runApi }
            if (r != null && !r.optBoolean("sent")) { status = r.optString("message"); waiting = false; return@runApi }
            status = "Demande envoyée. En attente de la réponse du téléphone…"
        }
        // On attend que la réponse apparaisse (3 s entre chaque relecture, 14 relectures au plus).
        var tries = 0
        // waiting is checked before each 3-second pause. This gives at most 14 polls, about 42 s,
        // unless a callback ends the wait sooner.
        while (waiting && tries < 14) {
            delay(3000)
            tries++
            runApi("location.php?driver_id=$driverId", token) { r, e ->
                if (e != null || r == null) return@runApi
                // A location object updates the display even while the request is still pending,
                // so the previous position shows during the wait.
                r.optJSONObject("location")?.let {
                    lat = it.optDouble("lat"); lng = it.optDouble("lng")
                    age = it.optInt("age_seconds")
                    // isNull keeps a JSON null accuracy as Kotlin null, so no "(précision ~0 m)"
                    // suffix appears; optInt would return 0 instead.
                    accuracy = if (it.isNull("accuracy")) null else it.optInt("accuracy")
                }
                // Any other request_status leaves waiting true, so polling continues.
                when (r.optString("request_status")) {
                    "done" -> { waiting = false; fresh = true; status = "Position reçue." }
                    "refused" -> { waiting = false; status = "Le chauffeur n'a pas autorisé la localisation sur son téléphone." }
                    "failed" -> { waiting = false; status = "Le téléphone n'a pas pu se localiser (GPS éteint ?)." }
                }
            }
        }
        // Reached with waiting still true only after all 14 polls pass with no final status.
        if (waiting) { waiting = false; status = "Pas de réponse. Le téléphone est peut-être éteint ou sans internet." }
    }

    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("📍 $driverName") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Red is chosen by matching the start of the status text against the refused,
                // timeout and GPS-failure messages. Server or error texts use grey unless they
                // happen to begin the same way.
                Text(status, color = if (status.startsWith("Le chauffeur") || status.startsWith("Pas de") || status.startsWith("Le téléphone")) LocRed else Color.DarkGray, fontSize = 14.sp)
                if (waiting) LinearProgressIndicator(Modifier.fillMaxWidth(), color = LocOrange)
                // Both coordinates are set together, so this block appears once any poll has
                // returned a location.
                if (lat != null && lng != null) {
                    Text(
                        "${if (fresh) "Position actuelle" else "Dernière position connue"} : ${ageText(age)}" +
                            (accuracy?.let { " (précision ~$it m)" } ?: ""),
                        color = if (fresh) LocGreen else Color.DarkGray, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                    )
                    // Five decimals give roughly metre-level precision, for example "33.57311,
                    // -7.58984".
                    Text("%.5f, %.5f".format(lat, lng), color = Color.Gray, fontSize = 12.sp)
                    Button(
                        onClick = {
                            val uri = Uri.parse("https://www.google.com/maps/search/?api=1&query=${lat},${lng}")
                            try {
                                // The new-task flag lets the link open from a context that may not
                                // be an Activity. If no app can handle the link, the exception is
                                // caught and the dialog stays unchanged.
                                context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                            } catch (e: Exception) {
                            }
                        },
                        colors = ButtonDefaults.buttonColors(containerColor = LocGreen),
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Voir sur la carte") }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { if (!waiting) round++ }, enabled = !waiting) { Text("Mettre à jour maintenant") }
        },
        dismissButton = { TextButton(onClick = onClose) { Text("Fermer") } },
    )
}

// Envoie au client le lien de suivi via WhatsApp Business.
// "Préparation…" tout de suite, puis selon le résultat "WhatsApp ouvert" ou
// le message d'erreur exact.
fun sendTrackingLinkToClient(context: Context, token: String, missionId: Int, clientPhone: String, onResult: (String) -> Unit) {
    // Reported at once, before the request, so the caller can show progress; onResult is then
    // called once more with the outcome.
    onResult("Préparation du lien de suivi…")
    val body = JSONObject().put("mission_id", missionId)
    runApi("tracking.php", token, "POST", body) { r, e ->
        if (e != null || r == null) {
            // The error text from runApi is preferred, with a generic message when there is
            // neither an error nor a reply.
            onResult(e ?: "Impossible de créer le lien de suivi.")
            return@runApi
        }
        // optString turns a JSON null into the text "null", so that text is cleared first. A
        // missing or blank server number then falls back to the clientPhone argument.
        val phone = r.optString("client_phone").let { if (it == "null") "" else it }.ifBlank { clientPhone }
        if (phone.isBlank()) {
            onResult("Aucun numéro de téléphone client sur cette mission.")
            return@runApi
        }
        // The server-built message is passed as is; an absent "message" key gives an empty string.
        openWhatsAppBusiness(context, phone, r.optString("message"))
        onResult("WhatsApp ouvert avec le message pour le client.")
    }
}

/**
 * Calls endpoint under LOC_API (or the host that bipUrl's setting names) on a new thread, with the
 * bearer token and an optional JSON body, and hands (reply, null) or (null, error text) to cb on
 * the main thread. A 401 marks the session expired, which brings back the sign-in.
 */
fun runApi(endpoint: String, token: String, method: String = "GET", body: JSONObject? = null, cb: (JSONObject?, String?) -> Unit) {
    Thread {
        var reply: JSONObject? = null
        var error: String? = null
        try {
            val conn = URL(bipUrl(LOC_API + endpoint)).openConnection() as HttpURLConnection
            try {
                conn.requestMethod = method
                conn.connectTimeout = 15000
                conn.readTimeout = 30000
                if (token.isNotBlank()) conn.setRequestProperty("Authorization", "Bearer $token")
                if (body != null) {
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                    conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                }
                val code = conn.responseCode
                val text = (if (code in 200..299) conn.inputStream else conn.errorStream)
                    ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                val json = if (text.isBlank()) JSONObject() else JSONObject(text)
                when {
                    code == 401 -> error = "Session expirée : reconnectez-vous."
                    code !in 200..299 -> error = json.optString("message").ifBlank { "Erreur du serveur ($code)." }
                    else -> reply = json
                }
                if (code == 401) Handler(Looper.getMainLooper()).post { BipSession.expired = true }
            } finally {
                conn.disconnect()
            }
        } catch (_: Exception) {
            error = "Connexion impossible. Vérifiez internet."
        }
        val r = reply
        val e = error
        Handler(Looper.getMainLooper()).post { cb(r, e) }
    }.start()
}

/**
 * Opens a WhatsApp chat with phone and message ready, in WhatsApp Business when it is installed,
 * else in whatever opens wa.me links. A local number such as 0612345678 becomes 212612345678.
 */
fun openWhatsAppBusiness(context: Context, phone: String, message: String) {
    val digits = phone.filter { it.isDigit() }.let { if (it.startsWith("0")) "212" + it.drop(1) else it }
    val uri = Uri.parse("https://wa.me/$digits?text=" + Uri.encode(message))
    val intent = Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        context.startActivity(Intent(intent).setPackage("com.whatsapp.w4b"))
    } catch (_: Exception) {
        try { context.startActivity(intent) } catch (_: Exception) { }
    }
}

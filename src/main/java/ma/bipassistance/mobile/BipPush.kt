/*
 * Sets up the two notification channels, posts info notifications, builds the PendingIntent that
 * reopens MainActivity with type, mission id and alarm flag, and registers or unregisters the
 * device's FCM token with the server. showInfo calls ensureChannels itself, so callers need no
 * setup order. Token calls end in post, which runs each HTTP request on its own thread and drops
 * every error. A flag in the bip_prefs preferences limits the Android 14 full-screen settings
 * prompt to one showing.
 */
package ma.bipassistance.mobile

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.os.Build
import android.provider.Settings

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessaging

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

/**
 * Joined directly to the endpoint name in post, so the base keeps its trailing slash and endpoints
 * have no leading one.
 */
private const val PUSH_API_BASE = "https://www.roadhelp.example/mobile-api/"

/**
 * The one setting that points every given host at another server, such as the stub server in
 * stubs/: with -Dbip.api.host=http://127.0.0.1:8080 the scheme and host of url are replaced and
 * its path stays. Unset, url is returned as given.
 */
internal fun bipUrl(url: String): String =
    System.getProperty("bip.api.host")?.let { url.replaceFirst(Regex("^https://[^/]+"), it.trimEnd('/')) } ?: url

/**
 * Canaux de notification + inscription FCM du device.
 * Deux canaux distincts :
 *  - [CHANNEL_ALARM] : nouvelles missions tant qu'elles ne sont pas acceptées —
 *    sans son ni vibration propres, visible au verrouillage, court-circuite
 *    le mode Ne pas déranger.
 *  - [CHANNEL_INFO] : messages informatifs (acceptation, retards, validation).
 */
const val CHANNEL_ALARM = "bip_alarm"
const val CHANNEL_INFO = "bip_info"
const val EXTRA_NOTIF_TYPE = "bip_notif_type"
const val EXTRA_MISSION_ID = "bip_mission_id"
const val EXTRA_FROM_ALARM = "bip_from_alarm"

object BipPush {

    /** Attributs audio alarme. */
    val alarmAudioAttributes: AudioAttributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ALARM)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()

    /**
     * Does nothing below Android 8, where channels don't exist. Once a channel exists, calling
     * createNotificationChannel again does not change its sound, vibration or importance, so edits
     * to those values here don't reach devices that already ran this code.
     */
    fun ensureChannels(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Son et vibration désactivés sur ce canal.
        nm.createNotificationChannel(NotificationChannel(
            CHANNEL_ALARM, "Nouvelles missions (alarme)",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Alarme sonore tant qu'une mission n'est pas acceptée"
            setSound(null, null)
            enableVibration(false)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            setBypassDnd(true)
        })
        nm.createNotificationChannel(NotificationChannel(
            CHANNEL_INFO, "Suivi des missions",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Acceptation, validation, retards"
            enableVibration(true)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        })
    }

    /** Intent vers l'app (tap / plein écran). */
    fun openAppIntent(context: Context, type: String?, missionId: Int, fromAlarm: Boolean): PendingIntent {
        // CLEAR_TOP with SINGLE_TOP hands this intent to an existing MainActivity instead of
        // stacking a new copy; NEW_TASK allows a non-Activity context.
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_NEW_TASK
            putExtra(EXTRA_NOTIF_TYPE, type)
            putExtra(EXTRA_MISSION_ID, missionId)
            putExtra(EXTRA_FROM_ALARM, fromAlarm)
        }
        // The request code is the hash of type plus mission id, the same key showInfo uses as
        // notification id: "mission_accepted" with 42 hashes "mission_accepted42", and a null type
        // hashes just "42". A matching key reuses the PendingIntent, and FLAG_UPDATE_CURRENT swaps
        // in the new extras.
        return PendingIntent.getActivity(
            context, (type.orEmpty() + missionId).hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /** Notification informative (canal info). */
    fun showInfo(context: Context, type: String?, missionId: Int, title: String, body: String) {
        ensureChannels(context)
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The builder's sound only counts below Android 8; from there the sound of CHANNEL_INFO
        // applies.
        val soundUri = android.media.RingtoneManager.getDefaultUri(
            android.media.RingtoneManager.TYPE_NOTIFICATION
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_INFO)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setSound(soundUri)
            .setAutoCancel(true)
            .setContentIntent(openAppIntent(context, type, missionId, false))
            .build()
        // The same type and mission replace the earlier notification instead of adding another.
        nm.notify((type.orEmpty() + missionId).hashCode(), notification)
    }

    /** Inscrit le FCM courant du device pour les pushes ciblés. */
    fun registerCurrentDevice(authToken: String) {
        // A blank auth token sends nothing. The token lookup is asynchronous: only a successful,
        // non-blank result reaches post, a failed lookup is never observed, and the catch only
        // covers exceptions thrown while starting it.
        if (authToken.isBlank()) return
        try {
            FirebaseMessaging.getInstance().token.addOnSuccessListener { tk ->
                if (!tk.isNullOrBlank()) post("register-device.php", authToken, tk)
            }
        } catch (_: Exception) {
            // Firebase indisponible : pas bloquant.
        }
    }

    /**
     * Same checks and asynchronous flow as registerCurrentDevice, posting to the unregister
     * endpoint.
     */
    fun unregisterCurrentDevice(authToken: String) {
        if (authToken.isBlank()) return
        try {
            FirebaseMessaging.getInstance().token.addOnSuccessListener { tk ->
                if (!tk.isNullOrBlank()) post("unregister-device.php", authToken, tk)
            }
        } catch (_: Exception) {
            // non bloquant
        }
    }

    /**
     * Returns at once. Each call starts a new thread that sends a JSON body {"token": fcmToken}
     * with a Bearer header and 15 s connect and read timeouts. Nothing comes back to the caller,
     * not even a non-2xx status.
     */
    fun post(endpoint: String, authToken: String, fcmToken: String) {
        Thread {
            try {
                val conn = URL(bipUrl(PUSH_API_BASE + endpoint)).openConnection() as HttpURLConnection
                try {
                    conn.requestMethod = "POST"
                    conn.connectTimeout = 15000
                    conn.readTimeout = 15000
                    conn.doOutput = true
                    conn.setRequestProperty("Authorization", "Bearer $authToken")
                    conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                    conn.outputStream.use { os ->
                        os.write(JSONObject().put("token", fcmToken).toString().toByteArray(Charsets.UTF_8))
                    }
                    // Reading the status code sends the request and waits for the reply; the value
                    // is discarded.
                    conn.responseCode
                } finally {
                    conn.disconnect()
                }
            } catch (_: Exception) {
                // échec réseau ignoré
            }
        }.start()
    }

    // --- Plein écran Android 14+ ---
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("bip_prefs", Context.MODE_PRIVATE)

    /**
     * Android 14+ : si l'autorisation « notifications plein écran » manque et
     * qu'on n'a jamais demandé, ouvrir l'écran de réglage dédié (une fois).
     */
    fun promptFullScreenIntentIfNeeded(context: Context) {
        // Returns below Android 14, when full-screen use is already allowed, or once the flag is
        // set.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return
        try {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (nm.canUseFullScreenIntent()) return
            if (prefs(context).getBoolean("fsi_prompted", false)) return
            // The flag is written before startActivity, so the prompt is not retried even if
            // opening the settings screen throws.
            prefs(context).edit().putBoolean("fsi_prompted", true).apply()
            context.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                    android.net.Uri.parse("package:${context.packageName}")
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (_: Exception) {
            // non bloquant
        }
    }
}

/*
 * Reads the installed app's version code and downloads a remote version.json describing the latest
 * release, so a caller can compare the two and decide whether to offer an update. fetch does the
 * HTTP request on a new background thread and hands its result to the callback on the main thread.
 * That result is an UpdateInfo, or null if the status is not 2xx or any exception occurs.
 */
package ma.bipassistance.mobile

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object BipUpdate {
    /** Code de version de l'APK installé (même code que android.defaultConfig.versionCode). */
    fun currentVersionCode(context: Context): Int = try {
        val pi = context.packageManager.getPackageInfo(context.packageName, 0)
        // On API 28 and up the long code is truncated to Int; older versions read the deprecated
        // field, and any failure yields 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode.toInt() else @Suppress("DEPRECATION") pi.versionCode
    } catch (e: Exception) { 0 }

    /** Récupère version.json (réseau). null si KO/hors-ligne. */
    fun fetch(callback: (UpdateInfo?) -> Unit) {
        Thread {
            var info: UpdateInfo? = null
            try {
                val conn = (URL(bipUrl("https://www.appvendor.example/telecharger/version.json")).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 8000; readTimeout = 8000; useCaches = false
                }
                try {
                    // A non-2xx status leaves info null, the same outcome as being offline.
                    if (conn.responseCode in 200..299) {
                        val txt = conn.inputStream.bufferedReader().use { it.readText() }
                        val j = JSONObject(txt)
                        // Missing keys fall back to defaults, so an empty object gives versionCode
                        // 0 and the download page URL.
                        info = UpdateInfo(
                            code = j.optInt("version_code", 0),
                            name = j.optString("version_name", ""),
                            force = j.optBoolean("force", false),
                            notes = j.optString("notes", ""),
                            url = j.optString("url", "https://www.appvendor.example/telecharger/")
                        )
                    }
                } finally { conn.disconnect() }
            } catch (e: Exception) {
                info = null // hors-ligne / erreur : silencieux
            }
            val result = info
            // Posting to the main looper lets the callback update the UI directly.
            Handler(Looper.getMainLooper()).post { callback(result) }
        }.start()
    }
}

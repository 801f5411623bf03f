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
import android.os.Looper
import androidx.core.content.ContextCompat
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.function.Consumer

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
        val token = BipSession.authToken.ifBlank { BipSession.load(ctx)?.token ?: "" }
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
        val ageSec = (((System.currentTimeMillis() - fix.time) / 1000L)).coerceIn(0L, 3600L)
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
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // The inline executor runs the consumer on the thread that delivers the result; a
                // null location also counts down, so the loop moves on to the next provider.
                lm.getCurrentLocation(
                    provider, null, Executor { it.run() },
                    Consumer { loc -> result = loc; latch.countDown() },
                )
            } else {
                val listener = object : LocationListener {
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
            (URL("https://api.mobile-service.example/mobile-api/location.php").openConnection() as HttpURLConnection)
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

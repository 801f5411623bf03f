/*
 * Foreground service that listens to GPS and network location and reports accepted fixes to the
 * server through BipLocation.sendJson with the session token. Fixes arrive on the main thread and
 * are throttled to one every 12 s, and each send runs on its own thread. The service stops when
 * location permission is missing at start, when registering for updates throws, or when a reply
 * carries live set to false. onDestroy then unregisters the listener.
 */
package ma.bipassistance.mobile

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import org.json.JSONObject

/**
 * Service de premier plan du suivi de mission : envoie la position pendant
 * la mission, jusqu'à ce que le serveur signale qu'elle n'est plus en cours
 * ou que la permission manque.
 */
class BipTrackingService : Service() {

    private var manager: LocationManager? = null
    private var listener: LocationListener? = null
    private var lastSent = 0L

    /**
     * Vrai dès que le serveur signale la fin de mission ; neutralise les
     * fixes suivants avant l'arrêt effectif du service.
     */
    @Volatile
    private var stopping = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Runs before the permission check, so startForeground happens even on the stopping path;
        // a service started as foreground must call it promptly.
        startAsForeground()
        // Sans autorisation de localisation : arrêt.
        if (!BipLocation.hasForeground(this)) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Repeated start commands keep the existing listener instead of registering a second one.
        if (listener == null) startUpdates()
        return START_STICKY
    }

    private fun startAsForeground() {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(
                NotificationChannel(
                    "bip_tracking",
                    "Suivi de mission",
                    NotificationManager.IMPORTANCE_LOW,
                )
            )
        }
        val notif = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(this, "bip_tracking")
        } else {
            @Suppress("DEPRECATION") Notification.Builder(this)
        }
            .setContentTitle("📍 Suivi de mission actif")
            .setContentText("Votre position est partagée avec le client pendant la mission.")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setOngoing(true)
            .build()
        // API 29 and later take an explicit foreground service type, here location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                7101,
                notif,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            )
        } else {
            startForeground(7101, notif)
        }
    }

    private fun startUpdates() {
        val lm = getSystemService(LOCATION_SERVICE) as LocationManager
        manager = lm
        val l = object : LocationListener {
            override fun onLocationChanged(location: Location) = push(location)
            @Deprecated("Deprecated in Java")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
            override fun onProviderEnabled(provider: String) {}
            override fun onProviderDisabled(provider: String) {}
        }
        listener = l
        try {
            // Both providers feed the same listener, each at most every 15 s or 10 m. If neither
            // is enabled, no fix arrives and the service keeps running.
            for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
                if (lm.isProviderEnabled(provider)) {
                    lm.requestLocationUpdates(
                        provider,
                        15_000L,
                        10f,
                        l,
                        Looper.getMainLooper()
                    )
                }
            }
        } catch (e: Exception) {
            // Permission révoquée entre-temps.
            stopSelf()
        }
    }

    private fun push(loc: Location) {
        val now = System.currentTimeMillis()
        // Au plus un envoi toutes les 12 s, aucun après le signal d'arrêt.
        if (now - lastSent < 12_000 || stopping) return
        lastSent = now
        Thread {
            // Jeton : copie en mémoire, sinon celui de la session enregistrée.
            val token = BipSession.currentToken(applicationContext)
            if (token.isBlank()) return@Thread
            // Age of the fix in whole seconds, clamped to 0–3600: a fix stamped 90,500 ms ago
            // gives 90, one stamped in the future gives 0.
            val fixAge = ((System.currentTimeMillis() - loc.time) / 1000L).coerceIn(0L, 3600L)
            val r = BipLocation.sendJson(
                token, JSONObject()
                    .put("action", "report")
                    .put("lat", loc.latitude)
                    .put("lng", loc.longitude)
                    .put("accuracy", loc.accuracy)
                    .put("fix_age", fixAge)
            )
            // Mission plus en cours → arrêt définitif. `stopping` bloque les
            // fixes suivants ; le stopSelf passe par le thread principal.
            if (r != null && r.has("live") && !r.optBoolean("live", false)) {
                // Only an explicit live=false stops tracking. A null reply, a reply without live,
                // or live true keeps it going.
                stopping = true
                Handler(Looper.getMainLooper()).post { stopSelf() }
            }
        }.start()
    }

    override fun onDestroy() {
        try {
            val l = listener
            val lm = manager
            // A null listener or manager means updates were never requested, so there is nothing
            // to remove.
            if (l != null && lm != null) lm.removeUpdates(l)
        } catch (_: Exception) {
            // non bloquant
        }
        listener = null
        super.onDestroy()
    }
}

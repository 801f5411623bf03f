/*
 * Rings for new missions until they are taken in hand. Each mission id gets its own notification
 * on CHANNEL_ALARM, which shows full screen and opens MainActivity with the alarm flag; one looping
 * alarm sound plays while any mission is ringing. stopMission ends one mission's alarm, stopAll
 * every alarm, and the service stops itself once none is left.
 */
package ma.bipassistance.mobile

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

class MissionAlarmService : Service() {

    private val ringing = linkedSetOf<Int>()
    private var ringtone: Ringtone? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        running = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        BipPush.ensureChannels(this)
        val missionId = intent?.getIntExtra(EXTRA_MISSION_ID, 0) ?: 0
        val reference = intent?.getStringExtra("reference").orEmpty()
        val title = intent?.getStringExtra("title").orEmpty().ifBlank { "🚨 Nouvelle mission $reference".trim() }
        val body = intent?.getStringExtra("body").orEmpty()
        val open = BipPush.openAppIntent(this, "new_mission", missionId, true)
        val notification = NotificationCompat.Builder(this, CHANNEL_ALARM)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setContentIntent(open)
            .setFullScreenIntent(open, true)
            .build()
        // The first ringing mission carries the foreground notification; later ones are posted
        // beside it under their own id.
        if (ringing.isEmpty()) startForeground(notificationId(missionId), notification)
        else (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(notificationId(missionId), notification)
        ringing.add(missionId)
        ring()
        return START_NOT_STICKY
    }

    private fun ring() {
        if (ringtone?.isPlaying == true) return
        try {
            ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))?.apply {
                audioAttributes = BipPush.alarmAudioAttributes
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) isLooping = true
                play()
            }
        } catch (_: Exception) {
            // Pas de son disponible : la notification reste.
        }
    }

    private fun stop(missionId: Int) {
        if (!ringing.remove(missionId)) return
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).cancel(notificationId(missionId))
        if (ringing.isEmpty()) stopEverything()
    }

    private fun stopEverything() {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        ringing.forEach { nm.cancel(notificationId(it)) }
        ringing.clear()
        try { ringtone?.stop() } catch (_: Exception) { }
        ringtone = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        if (running === this) running = null
        try { ringtone?.stop() } catch (_: Exception) { }
        super.onDestroy()
    }

    companion object {
        @Volatile
        private var running: MissionAlarmService? = null

        private fun notificationId(missionId: Int) = 7200 + missionId

        fun startAlarm(context: Context, missionId: Int, reference: String, title: String, body: String) {
            val intent = Intent(context, MissionAlarmService::class.java)
                .putExtra(EXTRA_MISSION_ID, missionId)
                .putExtra("reference", reference)
                .putExtra("title", title)
                .putExtra("body", body)
            try {
                ContextCompat.startForegroundService(context, intent)
            } catch (_: Exception) {
                // Start refused in the background: the info notification path still works.
                BipPush.showInfo(context, "new_mission", missionId, title, body)
            }
        }

        /** Stops the alarm of one mission; callable from any thread. */
        fun stopMission(missionId: Int) {
            Handler(Looper.getMainLooper()).post { running?.stop(missionId) }
        }

        fun stopAll() {
            Handler(Looper.getMainLooper()).post { running?.stopEverything() }
        }
    }
}

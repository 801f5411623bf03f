/*
 * Receives FCM token rotations and data messages. A new token is registered only when a session
 * token is in memory or stored. Each data message bumps the shared refresh tick and is then
 * dispatched on its "type": alarms are started or stopped, "locate" triggers a location report,
 * and any other type with text becomes an info notification.
 */
package ma.bipassistance.mobile

import android.os.Handler
import android.os.Looper
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Handles FCM token refreshes and incoming data messages.
 */
class BipMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        // A process started fresh by the system has no token in memory yet, so the stored one is read.
        val session = BipSession.currentToken(this)
        if (session.isBlank()) return
        BipPush.post("register-device.php", session, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val d = message.data
        val type = d["type"] ?: return
        // A missing or non-numeric id becomes 0.
        val missionId = d["mission_id"]?.toIntOrNull() ?: 0
        val reference = d["reference"] ?: ""
        val title = d["title"] ?: ""
        val body = d["body"] ?: ""

        // Bump the refresh tick on the main thread so open screens reload.
        Handler(Looper.getMainLooper()).post {
            BipSession.refreshTick++
        }
        // "locate" runs the whole location request on this delivery thread, including its blocking
        // waits.
        when (type) {
            "new_mission" ->
                MissionAlarmService.startAlarm(
                    applicationContext, missionId, reference, title, body,
                )
            "stop_alarm" -> MissionAlarmService.stopMission(missionId)
            "locate" -> BipLocation.handleRequest(applicationContext)
            else -> if (title.isNotBlank() || body.isNotBlank()) {
                BipPush.showInfo(applicationContext, type, missionId, title, body)
            }
        }
        // These types first go through the else branch above, so they may also show a
        // notification.
        if (type == "mission_validated" || type == "mission_refused") {
            MissionAlarmService.stopMission(missionId)
        }
    }
}

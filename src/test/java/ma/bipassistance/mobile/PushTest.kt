/*
 * Feeds push messages and token changes straight into BipMessagingService instances built by
 * Robolectric, then checks the effects. These are device registration on the stub, alarm and info
 * notifications, location replies and the tracking service's reports. Alarms are checked by taking
 * the service start the messaging service requested and building MissionAlarmService from that
 * intent. Server state is read back with the admin token through api and polled with until, since
 * the effects appear after the handler returns.
 */
package ma.bipassistance.mobile

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PushTest : AppTest() {
    /**
     * The notification manager's shadow is fetched again on each access.
     */
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    private fun receive(vararg data: Pair<String, String>) {
        // The pairs become the message's data map; the builder needs a destination string.
        val message = RemoteMessage.Builder("bip@fcm").setData(mapOf(*data)).build()
        // A fresh service instance handles each message.
        Robolectric.buildService(BipMessagingService::class.java).create().get().onMessageReceived(message)
    }

    /**
     * Finds the named user in the admin notification listing and returns its device count; single
     * fails if the name is missing or repeated.
     */
    private fun devicesOf(admin: String, name: String) = api("notifications-admin.php", admin).getJSONArray("users")
        .let { a -> (0 until a.length()).map { a.getJSONObject(it) }.single { it.getString("name") == name }.getInt("devices") }

    @Test
    fun newTokenRegistersTheDevice() {
        val admin = login("admin")
        // With the in-memory token set, the new push token is registered for that user.
        BipSession.authToken = login("karim")
        Robolectric.buildService(BipMessagingService::class.java).create().get().onNewToken("fcm-1")
        until { devicesOf(admin, "Karim Alaoui") == 1 }
        // The in-memory token is then cleared and only a saved admin session remains, so the
        // second registration must be counted for the admin.
        BipSession.authToken = ""
        BipSession.save(app, admin, "Samira Admin", "admin")
        Robolectric.buildService(BipMessagingService::class.java).create().get().onNewToken("fcm-2")
        until { devicesOf(admin, "Samira Admin") == 1 }
    }

    @Test
    fun newMissionRingsUntilStopped() {
        receive("type" to "new_mission", "mission_id" to "101", "reference" to "BIP-101", "title" to "Nouvelle mission", "body" to "Casablanca")
        val start = shadowOf(app).nextStartedService
        assertEquals(MissionAlarmService::class.java.name, start.component!!.className)
        // Runs the alarm with the very intent the messaging service sent, after which exactly one
        // notification must be on the alarm channel.
        val service = Robolectric.buildService(MissionAlarmService::class.java, start).create().startCommand(0, 1).get()
        val ringing = notifications.allNotifications.single()
        assertEquals(CHANNEL_ALARM, ringing.channelId)
        // The full-screen intent must carry EXTRA_FROM_ALARM set to true.
        assertTrue(shadowOf(ringing.fullScreenIntent).savedIntent.getBooleanExtra(EXTRA_FROM_ALARM, false))
        // A stop message for the same mission ends the service and removes its notification.
        receive("type" to "stop_alarm", "mission_id" to "101")
        until { shadowOf(service).isStoppedBySelf }
        assertEquals(0, notifications.allNotifications.size)
    }

    @Test
    fun validatedMissionInformsAndStopsItsAlarm() {
        receive("type" to "new_mission", "mission_id" to "102")
        val service = Robolectric.buildService(MissionAlarmService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        // The validation message stops the ringing and leaves only an info notification titled
        // from the payload.
        receive("type" to "mission_validated", "mission_id" to "102", "title" to "Mission validée", "body" to "BIP-102")
        until { shadowOf(service).isStoppedBySelf }
        val info = notifications.allNotifications.single()
        assertEquals(CHANNEL_INFO, info.channelId)
        assertEquals("Mission validée", info.extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun locateWithoutPermissionReportsRefusal() {
        val admin = login("admin")
        BipSession.authToken = login("karim")
        // Location permission is not granted here, so the locate request must be answered as
        // refused, which the poll waits for.
        receive("type" to "locate")
        until { api("location.php?driver_id=2", admin).optString("request_status") == "refused" }
    }

    @Test
    fun tappedNotificationOpensItsTab() {
        receive("type" to "finance_pending", "title" to "Dépense à valider", "body" to "Karim : 200 MAD")
        // The tap intent is taken from the posted notification before any activity exists.
        val tap = shadowOf(notifications.allNotifications.single().contentIntent).savedIntent
        val r = api("login.php", body = org.json.JSONObject().put("username", "admin").put("password", "admin123"))
        // An admin session is saved so that launching from the tap opens the signed-in app on the
        // tab the notification points to.
        BipSession.save(app, r.getString("token"), r.getString("name"), r.getString("role"))
        // Assigning scenario lets stopStub close it.
        scenario = androidx.test.core.app.ActivityScenario.launch(tap)
        waitText("Karim Alaoui · avance · +200,00 MAD")
    }

    @Test
    fun trackingReportsUntilTheServerSaysNotLive() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val admin = login("admin")
        // Reports go out with the admin token, and the check below reads the location stored for
        // driver_id=1.
        BipSession.authToken = admin
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // Tracking starts with GPS enabled and permission granted, and one simulated fix is then
        // delivered.
        val service = Robolectric.buildService(BipTrackingService::class.java).create().startCommand(0, 1).get()
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 33.57; longitude = -7.59; time = System.currentTimeMillis() })
        // The service must stop on its own after reporting, and the stored latitude must then
        // match the fix within 1e-6.
        until { shadowOf(service).isStoppedBySelf }
        assertEquals(33.57, api("location.php?driver_id=1", admin).getJSONObject("location").getDouble("lat"), 1e-6)
    }
}

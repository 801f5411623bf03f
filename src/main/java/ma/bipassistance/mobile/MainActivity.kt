/*
 * Hosts the Compose UI and feeds notification taps into shared BipSession state. Creation sets
 * process-wide HTTP properties, prepares notification channels, handles the launching intent and,
 * on Android 13 and later, asks for notification permission. Each resume stops alarms and bumps a
 * refresh counter, and later intents go through the same notification handling.
 */
package ma.bipassistance.mobile

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts

class MainActivity : ComponentActivity() {
    /**
     * The result callback is empty, so the app carries on the same way whether the permission is
     * granted or denied.
     */
    private val notificationPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Turns off persistent HTTP connections and sets a fixed User-Agent for the whole process
        // before any UI starts.
        System.setProperty("http.keepAlive", "false")
        System.setProperty(
            "http.agent",
            "Mozilla/5.0 (Linux; Android 13; SM-A346B) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36 BIPAssistance"
        )
        BipPush.ensureChannels(this)
        // Runs before setContent, so any pendingRoute from the tapped notification is already set
        // when BipApp first composes.
        handleNotificationIntent(intent)
        // POST_NOTIFICATIONS is a runtime permission only from API 33; older versions skip the
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        setContent { BipApp() }
    }

    override fun onResume() {
        super.onResume()
        MissionAlarmService.stopAll()
        BipSession.refreshTick++
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls return this one, not the original
        // launch intent.
        setIntent(intent)
        handleNotificationIntent(intent)
    }

    private fun handleNotificationIntent(intent: Intent?) {
        intent ?: return
        // Alarm-launched intents show over the lock screen and wake the display; both calls need
        // API 27 or later.
        if (intent.getBooleanExtra(EXTRA_FROM_ALARM, false) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }
        // A null route leaves any existing pendingRoute unchanged instead of clearing it.
        BipSession.routeForType(intent.getStringExtra(EXTRA_NOTIF_TYPE))?.let {
            BipSession.pendingRoute = it
        }
    }
}

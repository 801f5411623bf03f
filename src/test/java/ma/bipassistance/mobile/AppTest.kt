/*
 * Base class for the UI and service tests. Before each test it spawns the Python stub, points the
 * app at it through the bip.api.host system property and resets the shared BipSession fields.
 * After each test it closes any launched activity and kills the process. Subclasses seed and check
 * server data with api and login, start a signed-in app with launchAs, and drive Compose through
 * waitText, click, tab and until. Since auto-advance is off, every wait must move the clock
 * itself.
 */
package ma.bipassistance.mobile

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.HttpURLConnection
import java.net.URL

/** Starts stubs/server.py on a free port for each test and points the app at it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2000dp")
abstract class AppTest {
    /**
     * The rule is empty: tests launch the activity themselves through ActivityScenario.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var server: Process
    val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before
    fun startStub() {
        // Port 0 lets the stub choose a free port; stderr is merged so the first output line can
        // be read.
        server = ProcessBuilder("python3", "stubs/server.py", "0").redirectErrorStream(true).start()
        // The first printed line must contain a colon followed by the port, otherwise the !!
        // throws before the test body runs.
        val port = Regex(":(\\d+)").find(server.inputStream.bufferedReader().readLine())!!.groupValues[1]
        System.setProperty("bip.api.host", "http://127.0.0.1:$port")
        // BipSession holds process-wide state, so values left by an earlier test are cleared
        // before the app starts.
        BipSession.expired = false
        BipSession.pendingRoute = null
        BipSession.authToken = ""
        // With auto-advance off, Compose delays and animations only progress when a helper
        // advances the clock.
        compose.mainClock.autoAdvance = false
    }

    @After
    fun stopStub() {
        // Tests that never launched an activity leave scenario uninitialised, hence the check.
        if (::scenario.isInitialized) scenario.close()
        stopServer()
    }

    fun stopServer() {
        server.destroy()
        // Waiting for exit means the server is really gone before the test goes on, as the offline
        // tests need.
        server.waitFor()
    }

    /** Calls the stub server directly, to prepare or check its state. */
    fun api(endpoint: String, token: String = "", body: JSONObject? = null): JSONObject {
        // The endpoint may carry a query string such as ?id=101, and it is passed through bipUrl
        // together with the base path.
        val conn = URL(bipUrl("https://api.service.example/mobile-api/$endpoint")).openConnection() as HttpURLConnection
        conn.setRequestProperty("Authorization", "Bearer $token")
        if (body != null) {
            // Only a body turns the call into a POST; without one a GET is made.
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        // Error statuses are read from the error stream as JSON too, so a refusal can be asserted
        // on instead of throwing.
        val stream = if (conn.responseCode < 300) conn.inputStream else conn.errorStream
        return JSONObject(stream.bufferedReader().readText())
    }

    /**
     * Stub passwords are the user name followed by 123, e.g. admin123.
     */
    fun login(user: String): String =
        api("login.php", body = JSONObject().put("username", user).put("password", "${user}123")).getString("token")

    /** Saves user's session as a previous run would have, then starts the app. */
    fun launchAs(user: String): String {
        val r = api("login.php", body = JSONObject().put("username", user).put("password", "${user}123"))
        // Storing the session before launch makes the app start already signed in.
        BipSession.save(app, r.getString("token"), r.getString("name"), r.getString("role"))
        launch()
        return r.getString("token")
    }

    lateinit var scenario: ActivityScenario<MainActivity>

    /**
     * The scenario is kept so that stopStub can close it.
     */
    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { scenario = it }

    /** Activities the app asked to start since the last call, oldest first. */
    fun startedIntents(): List<Intent> {
        val shadow = shadowOf(app)
        // Each call to nextStartedActivity removes one recorded start until it returns null, so
        // the record is empty afterwards; the reversal gives the oldest-first order.
        return generateSequence { shadow.nextStartedActivity }.toList().reversed()
    }

    /** Runs the main looper until condition holds. */
    fun until(condition: () -> Boolean) {
        // Fifteen seconds of wall time bound the loop. Each pass runs pending main-looper tasks,
        // advances the Compose clock by 50 ms and sleeps so that background work can finish.
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition never met" }
            shadowOf(android.os.Looper.getMainLooper()).idle()
            compose.mainClock.advanceTimeBy(50)
            Thread.sleep(20)
        }
    }

    /** Waits for text with the clock driven by hand, so that running animations don't block. */
    fun waitText(text: String) {
        val end = System.currentTimeMillis() + 15_000
        while (compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()) {
            if (System.currentTimeMillis() > end) {
                // On timeout the whole tree is printed at full depth, to show what was on screen
                // instead.
                println(compose.onAllNodes(androidx.compose.ui.test.isRoot()).printToString(Int.MAX_VALUE))
                error("\"$text\" never shown")
            }
            compose.mainClock.advanceTimeBy(50)
            Thread.sleep(10)
        }
    }

    fun click(text: String) {
        waitText(text)
        // When several nodes contain the text, the first is clicked.
        compose.onAllNodesWithText(text, substring = true)[0].performClick()
    }

    fun tab(name: String) {
        waitText(name)
        // Matches the exact name and invokes the OnClick semantics action rather than injecting a
        // touch.
        compose.onAllNodesWithText(name)[0].performSemanticsAction(SemanticsActions.OnClick)
    }
}

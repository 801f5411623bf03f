/*
 * Launches MainActivity under Robolectric, lets the UI run, then prints its semantics tree to
 * standard output.
 */
package ma.bipassistance.mobile

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Not a test: README's command to start MainActivity against the server that bip.api.host names. */
@RunWith(RobolectricTestRunner::class)
class AppRun {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun run() {
        ActivityScenario.launch(MainActivity::class.java)
        compose.mainClock.autoAdvance = false
        // Fifty steps of 50 ms clock time, each with a short sleep, give the app 2.5 seconds of
        // frames before the tree is printed.
        repeat(50) { compose.mainClock.advanceTimeBy(50); Thread.sleep(20) }
        println(compose.onRoot().printToString())
    }
}

/*
 * Runs the app end to end against the stub server. It covers sign-in, saved sessions and accounts,
 * notification routes, refresh ticks, update offers, location consent, photo upload with its
 * offline queue, and outgoing message intents. Most tests start with launchAs, act through the
 * AppTest helpers and then check BipSession, BipAccounts, PhotoQueue, the server or the intents
 * Robolectric recorded. The last two tests call the account store and photo queue directly without
 * any activity.
 */
package ma.bipassistance.mobile

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.lifecycle.Lifecycle
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

class BipAppTest : AppTest() {
    private fun signIn(user: String, password: String) {
        // Several nodes carry the identifier label, so the first is used; performTextInput appends
        // to whatever the field already holds.
        compose.onAllNodesWithText("Identifiant")[0].performTextInput(user)
        compose.onNodeWithText("Mot de passe").performTextInput(password)
        click("Se connecter")
    }

    @Test
    fun signInChecksFieldsThenSavesSessionAndAccount() {
        launch()
        click("Se connecter")
        // Submitting empty fields must first ask for the identifier.
        waitText("Saisissez votre identifiant")
        signIn("admin", "admin123")
        waitText("Samira Admin · Administration")
        assertEquals("admin", BipSession.load(app)!!.role)
        // Signing in also records exactly one saved account, whose token equals the live session
        // token.
        assertEquals(BipSession.authToken, BipAccounts.list(app).single().token)
    }

    @Test
    fun wrongPasswordIsRefused() {
        launch()
        signIn("admin", "nope")
        waitText("Identifiant ou mot de passe incorrect.")
        // A refused login leaves no session saved.
        assertNull(BipSession.load(app))
    }

    @Test
    fun staleSavedSessionExpiresBackToSignIn() {
        // The saved token was never issued by the stub, so loading must end on the expired screen
        // and set the flag.
        BipSession.save(app, "stale", "Karim Alaoui", "chauffeur")
        launch()
        waitText("Session expirée")
        assertTrue(BipSession.expired)
    }

    @Test
    fun switchAccountThenLogoutAndRemoveIt() {
        // An admin account is saved with a real token before launch, giving the switcher a second
        // entry.
        BipAccounts.add(app, "Samira Admin", "admin", login("admin"))
        val karim = launchAs("karim")
        BipAccounts.add(app, "Karim Alaoui", "chauffeur", karim)
        click("Comptes")
        click("Samira Admin (admin)")
        waitText("Samira Admin · Administration")
        assertEquals("admin", BipSession.load(app)!!.role)
        click("Déconnexion")
        waitText("Comptes enregistrés")
        assertNull(BipSession.load(app))
        // Removing the driver account after logout leaves only the admin in the saved list.
        click("Retirer Karim")
        assertEquals(listOf("Samira Admin"), BipAccounts.list(app).map { it.name })
    }

    @Test
    fun notificationRouteOpensItsTab() {
        // A route set before launch must open its tab and be cleared once it is used.
        BipSession.pendingRoute = "Carburant"
        launchAs("karim")
        waitText("Plateau 1 · 500,00 MAD · 40.0 L (plein)")
        assertNull(BipSession.pendingRoute)
    }

    @Test
    fun refreshTickReloadsTheOpenTab() {
        val admin = login("admin")
        launchAs("karim")
        click("Solde")
        waitText("BIP-103 · commission · 60,00 MAD")
        // Mission 103 is marked paid behind the app's back; bumping refreshTick must then reload
        // the open tab and add the check mark.
        api("payments.php", admin, JSONObject().put("action", "mark_paid").put("mission_ids", JSONArray().put(103)))
        BipSession.refreshTick++
        waitText("BIP-103 · commission · 60,00 MAD ✔")
    }

    @Test
    fun driverSeesExpenses() {
        launchAs("karim")
        click("Finances")
        waitText("Karim Alaoui · avance · +200,00 MAD · en_attente")
    }

    @Test
    fun adminValidatesAMission() {
        launchAs("admin")
        click("Validation")
        click("Valider BIP-102")
        waitText("BIP-102 validée.")
        waitText("Aucune mission à valider.")
    }

    @Test
    fun newerVersionIsOffered() {
        launchAs("karim")
        waitText("Mise à jour disponible")
        waitText("Version 1.1")
        click("Mettre à jour")
        val view = startedIntents().last()
        // Comparing pairs checks the action and the URI scheme in one assertion.
        assertEquals(Intent.ACTION_VIEW to "https", view.action to view.data!!.scheme)
    }

    @Test
    fun driverStartAsksConsentTracksAndPromptsFullScreen() {
        launchAs("karim")
        waitText("Localisation")
        // The full-screen-intent settings page is requested at start, while no tracking service
        // runs before consent.
        assertTrue(startedIntents().any { it.action == Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT })
        assertNull(shadowOf(app).nextStartedService)
        click("Autoriser la localisation")
        scenario.onActivity {
            val asked = shadowOf(it).lastRequestedPermission
            // Grants exactly what was requested, then delivers a result array of zeros, the
            // PERMISSION_GRANTED value.
            shadowOf(app).grantPermissions(*asked.requestedPermissions)
            it.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
        }
        // The permission dialog pauses the activity; it resumes once answered.
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        // until pumps the looper until a service start appears, which must be the tracking
        // service.
        until { shadowOf(app).peekNextStartedService() != null }
        assertEquals(BipTrackingService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun queuedPhotoLeavesAtStart() {
        // A photo queued for mission 101 before launch is sent at start, and the server then lists
        // it by file name.
        PhotoQueue.add(app, 101, byteArrayOf(1, 2, 3), "image/jpeg", "a.jpg", "photo", null)
        val token = launchAs("karim")
        waitText("1 envoyée(s), 0 refusée(s), 0 restante(s)")
        assertEquals("a.jpg", api("mission-detail.php?id=101", token).getJSONArray("photos").getJSONObject(0).getString("file_name"))
    }

    private fun pickPhoto() {
        click("📷 Photo")
        // Writes a small file whose URI is returned as the picker's result.
        val file = File(app.cacheDir, "p.jpg").apply { writeBytes(byteArrayOf(9, 8, 7)) }
        scenario.onActivity {
            // Answers the picker activity started by the button with RESULT_OK and the file URI.
            val asked = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
    }

    @Test
    fun driverUploadsAMissionPhoto() {
        val token = launchAs("karim")
        pickPhoto()
        waitText("Photo envoyée.")
        assertEquals(1, api("mission-detail.php?id=101", token).getJSONArray("photos").length())
    }

    @Test
    fun photoIsQueuedWhenOffline() {
        launchAs("karim")
        waitText("BIP-101")
        // With the server stopped, the upload fails and the photo stays queued for mission 101.
        stopServer()
        pickPhoto()
        waitText("Hors ligne")
        assertEquals(1, PhotoQueue.count(app, 101))
    }

    @Test
    fun driverWritesToTheClientOnWhatsApp() {
        launchAs("karim")
        click("WhatsApp")
        val wa = startedIntents().last()
        // The intent targets a fixed package and a wa.me link whose text parameter opens the
        // greeting.
        assertEquals("com.whatsapp.w4b", wa.`package`)
        assertTrue(wa.dataString!!.startsWith("https://wa.me/212655443322?text=Bonjour"))
    }

    @Test
    fun driverSendsTheTrackingLink() {
        launchAs("karim")
        click("Envoyer le lien de suivi")
        waitText("WhatsApp ouvert avec le message pour le client.")
        // The tracking link sits URL-encoded inside the message, with its slashes as %2F.
        assertTrue(startedIntents().last().dataString!!.contains("bip.example%2Ft%2F"))
    }

    @Test
    fun savedAccountReplacesSameNameAndRoleOrToken() {
        // Adding replaces an entry with the same name and role (A moves from t1 to t3) or the same
        // token (t2 moves from B to C). The empty token is not kept, so t2/C and then t3/A remain.
        BipAccounts.add(app, "A", "admin", "t1")
        BipAccounts.add(app, "B", "chauffeur", "t2")
        BipAccounts.add(app, "A", "admin", "t3")
        BipAccounts.add(app, "C", "chauffeur", "t2")
        BipAccounts.add(app, "D", "chauffeur", "")
        assertEquals(listOf("t2" to "C", "t3" to "A"), BipAccounts.list(app).map { it.token to it.name })
    }

    @Test
    fun photoRejectedFiveTimesLeavesTheQueue() {
        val token = login("karim")
        // A text/plain file is queued, so each flush reports one rejection until the entry is
        // dropped.
        PhotoQueue.add(app, 101, byteArrayOf(1), "text/plain", "note.txt", "photo", null)
        repeat(5) { n ->
            var rejected = -1
            // Only the callback's second value is kept; until waits for it to equal 1.
            PhotoQueue.flush(app, token) { _, r, _ -> rejected = r }
            until { rejected == 1 }
            // Rejections one to four (n = 0 to 3) leave the entry queued, while the fifth (n = 4)
            // empties the queue.
            assertEquals(if (n < 4) 1 else 0, PhotoQueue.count(app))
        }
    }
}

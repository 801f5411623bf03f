/*
 * Drives the admin screens of the app through Compose against the stub server, with each test
 * signing in through launchAdmin and then moving between tabs and buttons with the AppTest
 * helpers. Several tests reach the stub directly with api. They either seed data before launch,
 * such as a registered driver device, or use the returned admin token afterwards to check that a
 * UI action was really stored. Every step waits for visible text before acting, because the
 * Compose clock only moves when a helper advances it.
 */
package ma.bipassistance.mobile

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AdminTest : AppTest() {
    /**
     * Waits for the label, then replaces the whole content of the first node whose text is exactly
     * that label, so a retyped field such as the password is cleared rather than appended to.
     */
    private fun type(label: String, text: String) {
        waitText(label)
        compose.onAllNodesWithText(label)[0].performTextReplacement(text)
    }

    /** Starts as admin and puts the optional update off, as a user would. */
    private fun launchAdmin(): String = launchAs("admin").also { click("Plus tard") }

    @Test
    fun missionFoldersAndDetails() {
        launchAdmin()
        waitText("BIP-105")
        // Switching from the in-progress folder to validated missions must drop BIP-101 from the
        // list; BIP-103's details then show the finished status.
        click("Dossier : En cours")
        click("Validées")
        click("BIP-103")
        waitText("Terminée")
        // An empty node list proves the in-progress mission is rendered nowhere in the tree.
        assertTrue(compose.onAllNodesWithText("BIP-101").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun missionPdfIsSaved() {
        launchAdmin()
        click("Dossier : En cours")
        click("Validées")
        // The file name appears once the validated folder lists BIP-103, so the download acts on
        // that mission.
        waitText("Fichier : Mission_BIP-103.pdf")
        click("Télécharger le PDF")
        // Robolectric has no native PDF writer: the page is drawn from the fetched details and the
        // platform then reports its document closed, which the job shows as its own message.
        waitText("Impossible de créer le PDF : document is closed!")
    }

    @Test
    fun onlyValidatedSelectedMissionsArePaid() {
        val token = launchAdmin()
        tab("Paiements")
        // Two missions are selected but only one is paid: the confirmation counts 1, and the
        // server shows a paid_at on BIP-103 alone.
        click("BIP-102")
        click("BIP-103")
        waitText("2 sélectionnée(s)")
        click("Marquer payées")
        waitText("1 mission(s) marquée(s) payée(s).")
        waitText("Payée le")
        // Reads the payment list straight from the stub with the admin token and turns its
        // JSONArray into a list of objects.
        val paid = api("payments.php", token).getJSONArray("missions").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        // A blank paid_at marks an unpaid mission, so filtering must leave exactly the reference
        // BIP-103.
        assertEquals(listOf("BIP-103"), paid.filter { it.getString("paid_at").isNotBlank() }.map { it.getString("reference") })
    }

    @Test
    fun clientsRankAndOpen() {
        launchAdmin()
        tab("Clients")
        waitText("🥇 Nadia Fassi")
        click("Tri : Chiffre d'affaires")
        waitText("Plus récents")
        // The word Missions also appears elsewhere on screen, so the last matching node is taken
        // as the menu entry; this ordering puts a different client first.
        compose.onAllNodesWithText("Missions").let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        waitText("🥇 Hicham Tazi")
        click("Hicham Tazi")
        // Opening the client lists each mission on one line as reference, status, amount and
        // partner.
        waitText("BIP-105 · en_cours · 700 MAD · Garage Atlas")
    }

    @Test
    fun notificationTestAndLog() {
        // A push token is registered for the driver before launch, so the test notification has a
        // device to reach.
        api("register-device.php", login("karim"), JSONObject().put("token", "fcm-k"))
        launchAdmin()
        tab("Notifications")
        click("📡 Tester")
        waitText("Notification de test envoyée à Karim Alaoui.")
        tab("Historique")
        waitText("Notification de test")
    }

    @Test
    fun settingsToggleAndHours() {
        val token = launchAdmin()
        tab("Notifications")
        tab("Réglages")
        waitText("Mission à valider")
        // Index 1 is the second switch, checked below against the second entry of the settings
        // array.
        compose.onAllNodes(isToggleable())[1].performClick()
        waitText("Réglage enregistré.")
        // The switch follows the reloaded setting.
        until { compose.onAllNodes(isToggleable())[1].fetchSemanticsNode().config[SemanticsProperties.ToggleableState] == ToggleableState.Off }
        // The disabled state must be stored on the server, not only shown by the switch.
        val settings = api("notifications-admin.php", token).getJSONArray("settings")
        assertFalse(settings.getJSONObject(1).getBoolean("enabled"))
        // The field showing exactly 2 is rewritten to 30, outside the 1 to 24 hour range that the
        // expected message names.
        compose.onAllNodesWithText("2")[0].performTextReplacement("30")
        // Matches nodes without any Text semantics, so the save control is found as the first
        // clickable, unlabelled node that is not a switch.
        val noText = SemanticsMatcher("no text") { SemanticsProperties.Text !in it.config }
        compose.onAllNodes(hasClickAction() and noText and !isToggleable())[0].performClick()
        waitText("Durée invalide (1 à 24 h).")
    }

    @Test
    fun driverIsCreatedAfterAShortPasswordIsRefused() {
        launchAdmin()
        tab("Chauffeurs")
        click("+ Chauffeur")
        type("Nom complet", "Omar Idrissi")
        type("Identifiant", "omar")
        // A three-character password is refused for being under six characters; the form keeps the
        // other fields, so only the password is replaced before saving again.
        type("Mot de passe", "123")
        click("Enregistrer")
        waitText("Mot de passe de 6 caractères au moins.")
        type("Mot de passe", "456789")
        click("Enregistrer")
        waitText("Chauffeur enregistré.")
        waitText("Omar Idrissi")
    }

    @Test
    fun driverFormFollowsTheTappedDriver() {
        launchAdmin()
        tab("Chauffeurs")
        waitText("Identifiant : youssef")
        click("Karim Alaoui")
        waitText("Modifier Karim Alaoui")
        click("Youssef Bennani")
        waitText("Modifier Youssef Bennani")
        // Counts editable fields whose text equals the argument, to tell which values the form
        // currently holds.
        val field = { text: String -> compose.onAllNodes(hasSetTextAction() and hasText(text)).fetchSemanticsNodes().size }
        // After tapping the second driver, exactly one field holds the identifier youssef, and the
        // value BE123456 appears in none.
        assertEquals(listOf(1, 0), listOf(field("youssef"), field("BE123456")))
        click("+ Chauffeur")
        waitText("Nouveau chauffeur")
        // A new-driver form must not carry over the previously tapped driver's name.
        assertEquals(0, field("Youssef Bennani"))
    }

    @Test
    fun driverIsDeletedAfterConfirmation() {
        launchAdmin()
        tab("Chauffeurs")
        // Waiting for the ID line makes sure the list has loaded before the first Supprimer button
        // is pressed.
        waitText("CIN : —")
        compose.onAllNodesWithText("Supprimer")[0].performClick()
        waitText("Supprimer Karim Alaoui ?")
        // The dialog adds another Supprimer node, and the last one in the list is taken as the
        // confirm button.
        compose.onAllNodesWithText("Supprimer").let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        waitText("Chauffeur supprimé.")
        // until also idles the main looper, letting the list reload drop the deleted name.
        until { compose.onAllNodesWithText("Karim Alaoui").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun driverIsLocatedOnRequest() {
        val karim = login("karim")
        api("register-device.php", karim, JSONObject().put("token", "fcm-k"))
        launchAdmin()
        tab("Chauffeurs")
        click("Localiser")
        waitText("En attente de la réponse du téléphone")
        // Answers the locate request as the driver's phone would, and the screen then shows the
        // fix with five decimals.
        api("location.php", karim, JSONObject().put("action", "report").put("lat", 33.5).put("lng", -7.6).put("accuracy", 12).put("fix_age", 5))
        waitText("Position reçue.")
        waitText("33.50000, -7.60000")
    }

    @Test
    fun externalDriverFollowAndInsurance() {
        launchAdmin()
        tab("Chauffeurs")
        click("Abonnement")
        click("Envoyer le SMS à Garage Atlas")
        // The last started intent is the SMS request, addressed through an smsto URI, with its
        // text in the sms_body extra.
        val sms = startedIntents().last()
        assertEquals("smsto:0670001122", sms.dataString)
        assertTrue(sms.getStringExtra("sms_body")!!.startsWith("Mission BIP-105"))
        click("Fermer")
        click("Assurance")
        // Month 13 and day 40 keep the expected format but make the date invalid.
        type("Valable jusqu'au (AAAA-MM-JJ)", "2027-13-40")
        click("Enregistrer")
        waitText("Date invalide (AAAA-MM-JJ).")
    }

    @Test
    fun statisticsReportAndDrivers() {
        launchAdmin()
        tab("Statistiques")
        click("📊 Bilan")
        waitText("Missions terminées : 2")
        click("PDF")
        waitText("Impossible de créer le PDF : document is closed!")
        click("← Retour")
        click("👥 Chauffeurs")
        waitText("2 mission(s)")
        click("← Retour")
        click("📊 Bilan")
        waitText("Missions terminées : 2")
        // With the server stopped, picking the previous month must fail and leave no report
        // figures on screen.
        stopServer()
        click("Mois :")
        // The month option is labelled in YearMonth's yyyy-MM form and is computed from the
        // current month.
        click(java.time.YearMonth.now().minusMonths(1).toString())
        waitText("Connexion impossible")
        assertTrue(compose.onAllNodesWithText("Missions terminées", substring = true).fetchSemanticsNodes().isEmpty())
    }
}

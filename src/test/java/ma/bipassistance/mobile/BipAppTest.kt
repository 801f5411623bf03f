package ma.bipassistance.mobile

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class BipAppTest : AppTest() {
    @Test
    fun signInChecksFieldsThenSavesSessionAndAccount() {
        launch()
        click("Se connecter")
        waitText("Saisissez votre identifiant")
        compose.onAllNodesWithText("Identifiant")[0].performTextInput("admin")
        compose.onNodeWithText("Mot de passe").performTextInput("admin123")
        click("Se connecter")
        waitText("Samira Admin · Administration")
        assertEquals("admin", BipSession.load(app)!!.role)
        assertEquals(BipSession.authToken, BipAccounts.list(app).single().token)
    }

    @Test
    fun wrongPasswordIsRefused() {
        launch()
        compose.onAllNodesWithText("Identifiant")[0].performTextInput("admin")
        compose.onNodeWithText("Mot de passe").performTextInput("nope")
        click("Se connecter")
        waitText("Identifiant ou mot de passe incorrect.")
        assertNull(BipSession.load(app))
    }
}

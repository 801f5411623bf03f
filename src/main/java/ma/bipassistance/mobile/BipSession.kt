/*
 * Holds the signed-in session: Compose-observable values for refresh, expiry and tab routing, an
 * in-memory auth token, and a copy of token, name and role kept in the bip_session preferences.
 * save, load and clear only touch the stored copy; authToken is set apart from them.
 */
package ma.bipassistance.mobile

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

private fun sessionPrefs(c: Context): SharedPreferences = c.getSharedPreferences("bip_session", Context.MODE_PRIVATE)

object BipSession {
    // Compteur observable pour relancer le refresh.
    var refreshTick by mutableStateOf(0)
    // Session invalidée.
    var expired by mutableStateOf(false)
    // Jeton en mémoire, relu notamment par BipTrackingService.
    @Volatile
    var authToken: String = ""

    // Jeton en mémoire, sinon celui de la session enregistrée ; "" s'il n'y en a aucun.
    fun currentToken(c: Context): String = authToken.ifBlank { load(c)?.token.orEmpty() }

    class Saved(val token: String, val name: String, val role: String)

    fun save(c: Context, token: String, name: String, role: String) {
        sessionPrefs(c).edit()
            .putString("token", token).putString("name", name).putString("role", role).apply()
    }

    // Returns null unless both token and role are non-blank; a missing name comes back as an empty
    // string.
    fun load(c: Context): Saved? {
        val p = sessionPrefs(c)
        val t = p.getString("token", "") ?: ""
        val r = p.getString("role", "") ?: ""
        if (t.isBlank() || r.isBlank()) return null
        return Saved(t, p.getString("name", "") ?: "", r)
    }

    fun clear(c: Context) {
        sessionPrefs(c).edit().clear().apply()
    }

    // type de notification BIP → onglet à ouvrir.
    fun routeForType(type: String?): String? = when (type) {
        "oil_alert", "deadline_alert",
        "fuel_alert", "fuel_entry", "fuel_pending" -> "Carburant"
        "driver_offline" -> "Notifications"
        "finance_entry" -> "Solde"
        "finance_pending" -> "Finances"
        "mission_cancelled", "mission_refused", "mission_deleted",
        "mission_accepted", "mission_validated", "mission_timeout",
        "mission_reminder", "cost_changed" -> "Missions"
        "mission_to_validate" -> "Validation"
        else -> null
    }

    // Onglet demandé via une notification push.
    var pendingRoute: String? by mutableStateOf(null)
}

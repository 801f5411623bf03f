/*
 * Keeps saved accounts as one JSON array string under "list" in private SharedPreferences. list
 * parses it, store rewrites it whole, and add and remove both read the current list and then
 * replace the full array.
 */
package ma.bipassistance.mobile

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

/**
 * Carnet des comptes BIP déjà connectés sur cet appareil. Les tokens sont
 * stockés en local (SharedPreferences).
 */
object BipAccounts {
    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("bip_accounts", Context.MODE_PRIVATE)

    /**
     * Any parse failure yields an empty list, and entries that are not objects or lack a non-blank
     * token are skipped.
     */
    fun list(ctx: Context): List<SavedAccount> =
        try {
            val arr = JSONArray(prefs(ctx).getString("list", "[]") ?: "[]")
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                val token = o.optString("token").takeIf { it.isNotBlank() } ?: return@mapNotNull null
                SavedAccount(o.optString("name"), o.optString("role"), token)
            }
        } catch (_: Exception) { emptyList() }

    private fun store(ctx: Context, accounts: List<SavedAccount>) {
        val arr = JSONArray()
        accounts.forEach {
            arr.put(JSONObject().put("name", it.name).put("role", it.role).put("token", it.token))
        }
        // apply writes the new array to disk in the background without blocking the caller.
        prefs(ctx).edit().putString("list", arr.toString()).apply()
    }

    /** Enregistre (ou met à jour) un compte, placé en tête de liste. */
    fun add(ctx: Context, name: String, role: String, token: String) {
        if (token.isBlank()) return
        // Drops entries with the same name and role, or with the same token. For example, adding
        // A/admin/t3 to [A/admin/t1, B/user/t2] gives [A/admin/t3, B/user/t2].
        val rest = list(ctx).filter { !(it.name == name && it.role == role) && it.token != token }
        store(ctx, listOf(SavedAccount(name, role, token)) + rest)
    }

    fun remove(ctx: Context, token: String) {
        store(ctx, list(ctx).filter { it.token != token })
    }
}

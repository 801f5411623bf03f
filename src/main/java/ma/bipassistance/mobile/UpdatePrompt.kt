/*
 * Shows an update dialog when a newer app version is available. A launched effect asks
 * BipUpdate.fetch for remote version info and stores it in info only when its code exceeds the
 * installed version code, which triggers recomposition. The dialog then stays visible until the
 * user dismisses it, but a forced update ignores dismissal and keeps showing. The confirm button
 * opens the update URL in another app.
 */
package ma.bipassistance.mobile

import android.content.Intent
import android.net.Uri
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

private const val VERSION_URL = "https://www.app-vendor.example/telecharger/version.json"

@Composable
fun UpdatePrompt() {
    val context = LocalContext.current
    var info by remember { mutableStateOf<UpdateInfo?>(null) }
    var dismissed by remember { mutableStateOf(false) }

    // Keyed on Unit, so the fetch runs once when the composable enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        BipUpdate.fetch { updateInfo ->
            // Afficher le dialogue seulement si version distante > version installée
            if (updateInfo != null && updateInfo.code > BipUpdate.currentVersionCode(context)) {
                info = updateInfo
            }
        }
    }

    // Copied to a local val so the null check smart-casts; a delegated state property cannot be
    // smart cast.
    val current = info
    // Example: with force true and dismissed true, the dialog still shows.
    if (current != null && (!dismissed || current.force)) {
        val message = buildString {
            if (current.name.isNotBlank()) append("Version ${current.name}\n\n")
            if (current.notes.isNotBlank()) append("${current.notes}\n\n")
            append(
                if (current.force)
                    "Cette mise à jour est obligatoire pour continuer."
                else
                    "Nous vous conseillons de mettre à jour l'application."
            )
        }
        AlertDialog(
            onDismissRequest = { if (!current.force) dismissed = true },
            title = { Text("Mise à jour disponible") },
            text = { Text(message) },
            confirmButton = {
                Button(
                    onClick = {
                        try {
                            // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when context is
                            // not an Activity. Any exception, such as no app able to open the URL,
                            // is swallowed and the dialog stays open.
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(current.url))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            context.startActivity(intent)
                        } catch (_: Exception) {
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = BipOrange)
                ) {
                    Text("Mettre à jour")
                }
            },
            dismissButton = {
                if (!current.force) {
                    // Offered only for optional updates, and sets the same flag as tapping outside
                    // the dialog.
                    TextButton(onClick = { dismissed = true }) { Text("Plus tard") }
                }
            }
        )
    }
}

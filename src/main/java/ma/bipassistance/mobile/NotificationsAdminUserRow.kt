/*
 * Renders one user's line inside an admin notifications card: a role icon with the name, the
 * device registration status and, when the user has devices, a button that posts a test action.
 * The row keeps no state of its own. The token and the shared ok and message states are only
 * handed to notificationsAdminScreenPost, along with a JSON body built from the user's id.
 */
package ma.bipassistance.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

// Card content for one user: name, registered devices and a test button.
class NotificationsAdminUserRow(
    private val user: NtUser,
    private val token: String,
    private val ok: MutableState<String?>,
    private val message: MutableState<String?>
) {
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets the text column take the remaining width, which pushes the test
            // button to the right edge.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // Only the role "admin" gets the tool icon; every other role value shows the
                // truck.
                Text((if (user.role == "admin") "🛠 " else "🚚 ") + user.name, color = NtDark, fontWeight = FontWeight.Bold)
                if (user.devices == 0) {
                    Text(
                        "❌ Aucun téléphone enregistré (jamais connecté, déconnecté ou application désinstallée)",
                        color = NtRed, fontSize = 12.sp
                    )
                } else {
                    Text("✅ ${user.devices} téléphone(s) enregistré(s)", color = NtGreen, fontSize = 12.sp)
                    // take(16) keeps the first 16 characters of lastSeen, so a 19-character value
                    // loses its last 3; shorter strings pass unchanged.
                    Text("Dernière ouverture : ${user.lastSeen.take(16)}", fontSize = 12.sp, color = Color.Gray)
                }
            }
            // The button appears only for a positive device count; its request pairs action "test"
            // with this user's id.
            if (user.devices > 0) {
                TextButton(onClick = {
                    notificationsAdminScreenPost(
                        token, ok, message,
                        JSONObject().put("action", "test").put("user_id", user.id)
                    )
                }) { Text("📡 Tester") }
            }
        }
    }
}

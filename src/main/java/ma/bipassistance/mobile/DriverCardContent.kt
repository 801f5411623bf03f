/*
 * Lays out one driver's card as a row with a 56 dp avatar and a weighted column of details and
 * actions. It reads the driver's fields together with the shared category and photo-version
 * states. Its buttons never act on the driver directly. They only write that driver into one of
 * two caller-owned states, and whoever observes those states carries out the delete or locate
 * step.
 */
package ma.bipassistance.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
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

// Content of a driver card: avatar, identity details, delete and locate actions.
@Composable
private fun ColumnScope.DriverCardContent(
    token: String,
    driver: Driver,
    photoVersion: MutableState<Int>,
    accent: Color,
    cat: MutableState<String>,
    driverToDelete: MutableState<Driver?>,
    locateFor: MutableState<Driver?>
) {
    Row(Modifier.padding(14.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        // Reading photoVersion.value here means any change to that counter recomposes the card and
        // passes the new value to the avatar.
        DriverAvatar(token, driver.id, driver.fullName, size = 56.dp, version = photoVersion.value, hasPhoto = driver.hasPhoto)
        Column(modifier = Modifier.weight(1f)) {
            Text(driver.fullName, fontWeight = FontWeight.Bold, fontSize = 17.sp, color = ChDark)
            // A title that is empty or only spaces, such as "  ", falls back to
            // chargeJobTitle(cat.value).
            val title = if (driver.jobTitle.isNotBlank()) driver.jobTitle else chargeJobTitle(cat.value)
            Text(title, color = accent, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
            Text("Identifiant : ${driver.username}", fontSize = 13.sp)
            // A blank phone is shown as a dash, so the label never ends empty.
            Text("Téléphone : ${driver.phone.ifBlank { "—" }}", fontSize = 13.sp)
            Text(
                if (driver.active) "Compte actif" else "Compte désactivé",
                color = if (driver.active) ChGreen else Color.Red,
                fontSize = 13.sp
            )
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The weight makes the hint take all spare width, which pushes the delete button
                // to the row's end.
                Text(
                    "Appuyer pour modifier",
                    Modifier.weight(1f),
                    color = ChOrange,
                    fontSize = 12.sp
                )
                // This only marks the driver as pending deletion and removes nothing here.
                TextButton(
                    onClick = { driverToDelete.value = driver }
                ) {
                    Text("Supprimer", color = Color.Red)
                }
            }
            // This only records which driver to locate.
            OutlinedButton(
                onClick = { locateFor.value = driver },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp)
            ) {
                Text("Localiser")
            }
        }
    }
}

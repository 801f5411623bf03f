/*
 * Draws one driver's card as a row: a 60 dp avatar, then a column of text details, with blank
 * phone or CIN shown as a dash. The card shares two states with its caller. It reads photoVersion
 * so the avatar follows changes to it, and it writes driverToDelete so that whoever observes that
 * state handles the deletion. The card adds no edit click handler of its own.
 */
package ma.bipassistance.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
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

// Card body of one driver in the drivers list: avatar, details and a delete action.
@Composable
internal fun ColumnScope.DriverCardContent(
    token: String,
    driver: Driver,
    photoVersion: MutableState<Int>,
    driverToDelete: MutableState<Driver?>
) {
    Row(
        modifier = Modifier.padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Reading photoVersion.value here subscribes the card to it. Incrementing it elsewhere
        // recomposes the card and passes the new number as version.
        DriverAvatar(
            token = token,
            driverId = driver.id,
            fullName = driver.fullName,
            sizeDp = 60.dp,
            version = photoVersion.value,
            contentMayExist = driver.hasPhoto
        )
        // weight(1f) gives the details the width left after the 60 dp avatar and the 12 dp gap.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                driver.fullName,
                fontWeight = FontWeight.Bold,
                fontSize = 17.sp,
                color = BipDark
            )
            // A blank or whitespace-only job title leaves out the whole line rather than showing
            // an empty one.
            if (driver.jobTitle.isNotBlank()) {
                Text(
                    driver.jobTitle,
                    fontWeight = FontWeight.SemiBold,
                    color = BipOrange,
                    fontSize = 14.sp
                )
            }
            Text("Identifiant : " + driver.username)
            // ifBlank swaps empty or whitespace-only values: phone "  " shows as "Téléphone : —".
            Text("Téléphone : " + driver.phone.ifBlank { "—" })
            Text("CIN : " + driver.cin.ifBlank { "—" })
            // The same active flag picks both the wording and the colour, green when active and
            // red when not.
            Text(
                if (driver.active) "Compte actif" else "Compte désactivé",
                color = if (driver.active) {
                    Color(0xFF25834A)
                } else {
                    Color.Red
                }
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Text(
                    "Appuyer pour modifier",
                    color = BipOrange,
                    fontSize = 12.sp,
                    modifier = Modifier.weight(1f)
                )
                // The button only records the driver in shared state and deletes nothing itself.
                // Pressing it again sets the same driver again.
                TextButton(
                    onClick = { driverToDelete.value = driver }
                ) {
                    Text(
                        "Supprimer",
                        color = Color.Red,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}

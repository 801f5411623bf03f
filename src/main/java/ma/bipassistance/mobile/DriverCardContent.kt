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
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.remember

// Content of a driver card: avatar, identity details, delete and locate actions.
@Composable
internal fun ColumnScope.DriverCardContent(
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
        DriverAvatar(token, driver.id, driver.fullName, sizeDp = 56.dp, version = photoVersion.value, contentMayExist = driver.hasPhoto)
        Column(modifier = Modifier.weight(1f)) {
            Text(driver.fullName, fontWeight = FontWeight.Bold, fontSize = 17.sp, color = ChDark)
            // A title that is empty or only spaces, such as "  ", falls back to
            // defaultJobTitle(cat.value).
            val title = if (driver.jobTitle.isNotBlank()) driver.jobTitle else defaultJobTitle(cat.value)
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

/*
 * Renders a single external driver's card as a Compose column of text lines and buttons. Each
 * button's click handler is an action object built from the driver and one or more of the
 * MutableState holders passed in. Those holders are shared with the caller, so the card itself
 * owns no state. catState is read during composition, so a change to it recomposes the card.
 */
// Card body for one external driver: details, contact buttons and management actions.
internal class ExternalDriverCardContent(
    private val driver: Driver,
    private val accent: Color,
    private val catState: MutableState<String>,
    private val context: Context,
    private val extEditingState: MutableState<Driver?>,
    private val showExtFormState: MutableState<Boolean>,
    private val subState: MutableState<String?>,
    private val insuranceForState: MutableState<Driver?>,
    private val driverToDeleteState: MutableState<Driver?>
) {
  /**
   * Called like a function with the caller's ColumnScope. It reads catState.value twice, so while
   * it equals "constat" both the commission line and the insurance button are left out.
   */
  @Composable
  operator fun invoke(scope: ColumnScope) {
    Column(
      modifier = Modifier.padding(14.dp),
      verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1F) gives the name all the width the badge does not use, which keeps the badge
        // pinned to the right end of the row.
        Text(
          text = driver.fullName,
          modifier = Modifier.weight(1F),
          color = ChDark,
          fontSize = 17.sp,
          fontWeight = FontWeight.Bold
        )
        Text(
          text = "EXTERNE",
          modifier = Modifier
            .background(accent, RoundedCornerShape(8.dp))
            .padding(horizontal = 8.dp, vertical = 2.dp),
          color = Color.White,
          fontSize = 10.sp,
          fontWeight = FontWeight.Bold
        )
      }
      // A blank phone, including one made only of spaces, shows a placeholder instead. The same
      // blank test drives hasPhone below.
      Text(text = "\uD83D\uDCDE " + driver.phone.ifBlank { "\u2014" }, fontSize = 14.sp)
      if (catState.value != "constat") {
        Text(
          text = "Commission habituelle : " + (driver.defaultCommission.toDoubleOrNull()?.let { chMoney(it) }
              ?: "\u2014"),
          color = ChDark,
          fontSize = 13.sp
        )
      }
      if (driver.note.isNotBlank()) {
        Text(
          text = "\uD83D\uDCDD " + driver.note,
          color = Color.Gray,
          fontSize = 12.sp
        )
      }
      // Only a label marks an inactive driver; every action button below is still shown and
      // enabled as usual.
      if (!driver.active) {
        Text(text = "D\u00e9sactiv\u00e9", color = Color.Red, fontSize = 12.sp)
      }
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top
      ) {
        // Both contact buttons are disabled when the phone is blank, which matches the placeholder
        // shown above.
        val hasPhone = driver.phone.isNotBlank()
        // Keyed on context and driver, the action object is reused across recompositions and
        // rebuilt only when either key changes.
        val callAction = remember(context, driver) { DriverContactAction(context, driver) }
        OutlinedButton(
          onClick = callAction,
          modifier = Modifier.weight(1F),
          enabled = hasPhone,
          content = {
            Text(text = "Appeler")
          }
        )
        val messageAction = remember(context, driver) { DriverMessageAction(context, driver) }
        OutlinedButton(
          onClick = messageAction,
          modifier = Modifier.weight(1F),
          enabled = hasPhone,
          content = {
            Text(text = "Message")
          }
        )
      }
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top
      ) {
        // Keyed only on driver, so the two state holders captured here stay those of the first
        // composition for this driver.
        val editAction = remember(driver) {
          editExternalDriver(driver, extEditingState, showExtFormState)
        }
        OutlinedButton(
          onClick = editAction,
          modifier = Modifier.weight(1F),
          content = {
            Text(text = "Modifier")
          }
        )
        // subState is the only state this action receives.
        val subAction = remember(driver) { driverSubAction(driver, subState) }
        Button(
          onClick = subAction,
          modifier = Modifier.weight(1F),
          colors = ButtonDefaults.buttonColors(containerColor = ChOrange),
          content = {
            Text(text = "Abonnement", fontWeight = FontWeight.Bold)
          }
        )
      }
      if (catState.value != "constat") {
        // This remember sits inside the condition, so leaving the branch discards the action and
        // re-entering it builds a new one.
        val insuranceOnClick = remember(driver) { insuranceAction(driver, insuranceForState) }
        Button(
          onClick = insuranceOnClick,
          modifier = Modifier.fillMaxWidth(),
          shape = RoundedCornerShape(12.dp),
          colors = ButtonDefaults.buttonColors(containerColor = accent),
          content = {
            Text(text = "Assurance")
          }
        )
      }
      // The action is given driverToDeleteState, the only state this button passes on.
      val deleteAction = remember(driver) { deleteDriverAction(driver, driverToDeleteState) }
      TextButton(onClick = deleteAction,
        content = {
          Text(text = "Supprimer", color = Color.Red)
        })
    }
  }
}

/*
 * Draws one driver's card as a row: a 60 dp avatar, then a column of text details, with blank
 * phone or CIN shown as a dash. The card shares two states with its caller. It reads photoVersion
 * so the avatar follows changes to it, and it writes driverToDelete so that whoever observes that
 * state handles the deletion. The card adds no edit click handler of its own.
 */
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

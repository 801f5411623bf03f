/*
 * Renders a single external driver's card as a Compose column of text lines and buttons. Each
 * button's click handler is an action object built from the driver and one or more of the
 * MutableState holders passed in. Those holders are shared with the caller, so the card itself
 * owns no state. catState is read during composition, so a change to it recomposes the card.
 */
package ma.bipassistance.mobile

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Card body for one external driver: details, contact buttons and management actions.
internal class DriverCardContent(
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
          text = (driver.fullName),
          modifier = Modifier.weight(1F),
          color = ChDark,
          fontSize = 17.sp,
          fontWeight = FontWeight.Bold
        )
        Text(
          text = "EXTERNE", modifier = Modifier
        .background(accent,
        RoundedCornerShape(8.dp))
    .padding(horizontal = 8.dp, vertical = 2.dp),
          color = Color.White,
          fontSize = 10.sp,
          fontWeight = FontWeight.Bold
        )
      }
      // A blank phone, including one made only of spaces, shows a placeholder instead. The same
      // blank test drives hasPhone below.
      Text(text = "\uD83D\uDCDE " + (driver.phone.takeIf({ phone ->
            phone.isNotBlank()
          }) ?: "\u2014"), fontSize = 14.sp)
      if (catState.value.equals("constat").not()) {
        Text(
          text = ("Commission habituelle : " + (driver.defaultCommission.toDoubleOrNull()?.let { chMoney(it) }
              ?: "\u2014")),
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
      if (driver.active.not()) {
        Text(text = "D\u00e9sactiv\u00e9", color = Color.Red, fontSize = 12.sp)
      }
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top
      ) {
        // Both contact buttons are disabled when the phone is blank, which matches the placeholder
        // shown above.
        val hasPhone = driver.phone.isBlank().not()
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
      if (catState.value.equals("constat").not()) {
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

/*
 * Draws one selectable mission row of a lazy list, reading the mission at the given index from a
 * shared item list. Selection is a MutableState holding a set of mission ids, shared with the code
 * that built this item. Tapping the card and ticking the checkbox both replace that set with a new
 * one. The row shows the reference, type and date, an optional driver name, a validation or
 * payment status, and the amount.
 */
package ma.bipassistance.mobile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class PaymentsPanelMissionItem(
    private val items: List<Any>,
    private val selected: MutableState<Set<Int>>,
    private val showDriver: Boolean,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every index passed in must hold a Mission, or the cast throws.
        val mission = items[index] as Mission
        // Selection is keyed by id, so missions sharing an id are selected together.
        val isSelected = selected.value.contains(mission.id)
        Card(
            modifier = Modifier
                .fillMaxWidth()
                // Tapping the card toggles the mission in the selection
                .clickable(onClick = PaymentMissionToggle(isSelected, mission, selected)),
            shape = RoundedCornerShape(14.dp),
            colors = CardDefaults.cardColors(containerColor = if (isSelected) Color(0xFFFFF3E0) else Color.White)
        ) {
            Row(
                modifier = Modifier.padding(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The checkbox adds or removes by the new checked value, which gives the same set
                // as the card toggle.
                Checkbox(
                    checked = isSelected,
                    onCheckedChange = PaymentMissionCheckedChange(mission, selected)
                )
                // weight(1f) gives the text column the remaining width, which pushes the amount to
                // the right edge.
                Column(modifier = Modifier.weight(1f)) {
                    Text(mission.reference, color = BipDark, fontWeight = FontWeight.Bold)
                    // A blank completedAt falls back to createdAt, and take(10) keeps at most the
                    // first ten characters.
                    Text(missionTypeText(mission) + "  ·  " + mission.completedAt.ifBlank { mission.createdAt }.take(10), color = Color.Gray, fontSize = 12.sp)
                    if (showDriver) Text("🚚 " + mission.driverName, color = BipDark, fontSize = 12.sp)
                    // Only missions marked "validee" with a non-blank paidAt show a paid line;
                    // validated but unpaid ones show no status.
                    if (mission.adminValidationStatus != "validee") Text("En attente de validation", color = Color(0xFFB45F06), fontSize = 11.sp)
                    else if (mission.paidAt.isNotBlank()) Text("Payée le " + mission.paidAt.take(10), color = Color(0xFF1E7B43), fontSize = 11.sp)
                }
                Text(madText(missionAmountValue(mission)), color = BipDark, fontWeight = FontWeight.Bold, fontSize = 14.sp)
            }
        }
    }
}

package ma.bipassistance.mobile

import androidx.compose.runtime.MutableState

internal class PaymentMissionCheckedChange(
    private val mission: Mission,
    private val selected: MutableState<Set<Int>>
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        // A checked box adds the mission id and an unchecked one removes it; adding an id already
        // present leaves the set unchanged.
        selected.value = if (checked) selected.value + mission.id else selected.value - mission.id
    }
}

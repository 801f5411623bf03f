package ma.bipassistance.mobile

import androidx.compose.runtime.MutableState

internal class PaymentMissionToggle(
    private val on: Boolean,
    private val mission: Mission,
    private val selected: MutableState<Set<Int>>
) : () -> Unit {
    override fun invoke() {
        // Flips the mission id: when on is true it is removed, otherwise it is added; for example,
        // {3,5} with id 5 and on true becomes {3}.
        selected.value = if (on) selected.value - mission.id else selected.value + mission.id
    }
}

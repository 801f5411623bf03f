/*
 * Invoking this callable stores its driver in the shared selection state, then sets the shared
 * form flag to true; it returns nothing.
 */
package ma.bipassistance.mobile

import androidx.compose.runtime.MutableState

internal class SelectDriverAndShowForm(
    private val driver: Driver,
    private val selectedDriver: MutableState<Driver?>,
    private val showForm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        selectedDriver.value = driver
        showForm.value = true
    }
}

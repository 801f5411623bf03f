/*
 * Forwards each PDF status message into a Compose state, so readers of that state recompose.
 */
package ma.bipassistance.mobile

import androidx.compose.runtime.MutableState

internal class MissionPdfMessageCallback(
    private val pdfMessage: MutableState<String>
) : (String) -> Unit {
    override fun invoke(message: String) {
        pdfMessage.value = message
    }
}

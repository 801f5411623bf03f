/*
 * On each call, starts downloadMissionPdf for the held mission and token, and sends every text
 * message it reports into the shared pdfMessage state.
 */
package ma.bipassistance.mobile

import android.content.Context
import androidx.compose.runtime.MutableState

internal class MissionPdfDownloadAction(
    private val context: Context,
    private val token: String,
    private val mission: Mission,
    private val pdfMessage: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        downloadMissionPdf(context, token, mission, MissionPdfMessageCallback(pdfMessage))
    }
}

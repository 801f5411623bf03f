/*
 * Supplies the column content of a mission card. Missions whose adminFolder is 2 get the PDF file
 * name and a full-width download button; all other missions get nothing. The button's action
 * writes download messages into pdfMessage, a state the caller shares across cards.
 */
package ma.bipassistance.mobile

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

internal class MissionListCardContent(
    private val mission: Mission,
    private val context: Context,
    private val token: String,
    private val pdfMessage: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Only missions in admin folder 2 offer the PDF download
        if (adminFolder(mission) == 2) {
            Text("Fichier : ${missionPdfName(mission)}.pdf", color = Color.Gray, fontSize = 12.sp)
            OutlinedButton(
                onClick = remember(context, token, mission) {
                    MissionPdfDownloadAction(context, token, mission, pdfMessage)
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Télécharger le PDF")
            }
        }
    }
}

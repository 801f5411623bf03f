/*
 * Renders one lazy-list row by looking up the mission at the given index and showing it as an
 * admin MissionListCard. Selecting the card runs a MissionSelectAction, which gets the token and
 * every shared selection, photo, event, loading and message state. The card body is a
 * MissionListCardContent that shares pdfMessage.
 */
package ma.bipassistance.mobile

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class MissionItemContent(
    private val items: List<Mission>,
    private val token: String,
    private val selectedMission: MutableState<Any?>,
    private val dossierPhotos: MutableState<Any?>,
    private val events: MutableState<Any?>,
    private val eventsLoading: MutableState<Any?>,
    private val photosLoading: MutableState<Any?>,
    private val message: MutableState<Any?>,
    private val context: Context,
    private val pdfMessage: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie inside items, or this lookup throws.
        val mission = items[index]
        MissionListCard(
            mission = mission,
            isAdmin = true,
            onSelect = remember(token, mission) {
                MissionSelectAction(
                    mission = mission,
                    token = token,
                    selectedMission = selectedMission,
                    dossierPhotos = dossierPhotos,
                    events = events,
                    eventsLoading = eventsLoading,
                    photosLoading = photosLoading,
                    message = message
                )
            },
            content = {
                MissionListCardContent(
                    mission = mission,
                    context = context,
                    token = token,
                    pdfMessage = pdfMessage
                )(this)
            }
        )
    }
}

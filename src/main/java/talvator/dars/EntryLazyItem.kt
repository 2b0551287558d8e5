/*
 * Renders the drone track at a given index as a card whose click action passes that track to
 * onSelect.
 */
package talvator.dars

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

// Lazy list row showing one drone track of a session.
class EntryLazyItem(
    private val tracks: List<DroneTrack>,
    private val onSelect: (DroneTrack) -> Unit
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val track = tracks[index]
        // Remembered for each onSelect and track pair, so recomposition reuses the same action
        // instance.
        val onClick = remember(onSelect, track) { EntryClickAction(onSelect, track) }
        DroneTrackCard(track = track, onReplay = onClick)
    }
}

/*
 * Binds one drone track to a select callback as a click handler.
 */
package talvator.dars

internal class EntryClickAction(
    private val onSelect: (DroneTrack) -> Unit,
    private val track: DroneTrack
) : () -> Unit {
    override fun invoke() {
        onSelect(track)
    }
}

/*
 * Holds one parsed detection session and derives display values from it on each read: formatted
 * dates from sessionDate, plus a time span, a duration string and a point count taken over its
 * DroneTrack list. Every property is a getter, so nothing is cached, and each date read builds a
 * new SimpleDateFormat.
 */
package talvator.dars

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A detection session: the file it was read from, the session date and the drone tracks it holds.
 */
data class DetectionSession(
    /** File the session was read from. */
    val file: File,
    /** Session date in epoch ms. */
    val sessionDate: Long,
    /** All tracks contained in this session. */
    val tracks: List<DroneTrack>,
) {
    /** Formatted date string for display (yyyy-MM-dd). */
    val dateText: String
        get() = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(sessionDate))

    /** Formatted date-time for display. */
    val dateTimeText: String
        get() = SimpleDateFormat("MMM d, yyyy  HH:mm", Locale.US).format(Date(sessionDate))

    /** Time from the earliest first sighting to the latest last sighting over all tracks, in ms; 0 without tracks. */
    val durationMillis: Long
        get() {
            // With no tracks, minOfOrNull yields null and the elvis returns 0 at once; the start
            // and end may come from different tracks.
            val startMs = tracks.minOfOrNull { it.firstSeen } ?: return 0L
            val endMs = tracks.maxOfOrNull { it.lastSeen } ?: return 0L
            return endMs - startMs
        }

    /** Total duration spanned by all tracks in this session. */
    val durationText: String
        get() {
            // Integer division truncates, so 125999 ms becomes 125 s and shows as "2m 5s", while
            // 59999 ms shows as "59s".
            val durationSec = durationMillis / 1000
            return if (durationSec < 60) "${durationSec}s"
            else "${durationSec / 60}m ${durationSec % 60}s"
        }

    /** Total number of points across all tracks. */
    val totalPointCount: Int
        get() = tracks.sumOf { it.points.size }
}

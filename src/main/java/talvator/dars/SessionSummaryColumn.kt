/*
 * Fills a column with four label/value rows for one session: the number of tracks, the duration
 * text, the total point count and the file name.
 */
package talvator.dars

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal class SessionSummaryColumn(
    private val session: DetectionSession
) {
    @Composable
    fun invoke(scope: ColumnScope) {
        // The Drones Detected value is the size of session.tracks.
        HRow("Drones Detected", session.tracks.size.toString())
        HRow("Duration", session.durationText)
        HRow("Total Points", session.totalPointCount.toString())
        HRow(label = "File", value = session.file.name)
    }
}

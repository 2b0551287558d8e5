/*
 * Wraps the session summary rows in a DarsCard titled SESSION SUMMARY and passes the card's
 * ColumnScope content receiver on to SessionSummaryColumn.
 */
package talvator.dars

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class SessionSummaryItem(
    private val session: DetectionSession
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        DarsCard(title = "SESSION SUMMARY") { SessionSummaryColumn(session).invoke(this) }
    }
}

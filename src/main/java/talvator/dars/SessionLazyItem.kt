/*
 * Renders the session at a given index as a card, with a remembered click action that hands that
 * session to onSelect.
 */
package talvator.dars

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

// Lazy list row showing one recorded session.
class SessionLazyItem(
    private val sessions: List<DetectionSession>,
    private val onSelect: (DetectionSession) -> Unit
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val session = sessions[index]
        // Keyed on both values, so the action is rebuilt whenever either one changes.
        val onClick = remember(onSelect, session) { SessionClickAction(onSelect, session) }
        SessionCard(session = session, onClick = onClick)
    }
}

/*
 * Binds one session to a select callback as a zero-argument click handler.
 */
package talvator.dars

internal class SessionClickAction(
    private val onSelect: (DetectionSession) -> Unit,
    private val session: DetectionSession
) : () -> Unit {
    override fun invoke() {
        onSelect(session)
    }
}

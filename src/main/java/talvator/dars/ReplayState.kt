/*
 * Immutable snapshot of replay position and speed, with helpers that render the window as m:ss
 * text.
 */
package talvator.dars

// Represents the current state of a replay session.
data class ReplayState(
    val isPlaying: Boolean = false,
    val currentMs: Long = 0L,
    val minMs: Long = 0L,
    val maxMs: Long = 0L,
    val speedMultiplier: Float = 1.0f,
) {
    val durationMs: Long get() = (maxMs - minMs)

    /** Elapsed position from [minMs] formatted as m:ss. */
    fun formatElapsed(): String {
        // Negative elapsed time clamps to 0. Example: 125000 ms past minMs gives 125 s, shown as
        // 2:05.
        val s = (currentMs - minMs).coerceAtLeast(0L) / 1000
        return "%d:%02d".format(s / 60, s % 60)
    }

    /** Total replay duration formatted as m:ss. */
    fun formatDuration(): String {
        val s = durationMs.coerceAtLeast(0L) / 1000
        return "%d:%02d".format(s / 60, s % 60)
    }
}

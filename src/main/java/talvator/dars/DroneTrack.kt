/*
 * Models one drone's track as a point list with first and last times, plus operator and vendor
 * fields that default to zero or empty. getPointAt finds the point in effect at a given time by
 * binary search, which relies on points being sorted by ascending timestampMs. durationText
 * formats lastSeen minus firstSeen.
 */
package talvator.dars

/**
 * A drone track = one MAC address observed during the session.
 *
 * Each DroneTrack groups all TrackPoints that belong to the same drone.
 */
data class DroneTrack(
    /** MAC address of the drone. */
    val macAddress: String,
    /** Display name. */
    val displayName: String,
    /** All points belonging to this track, sorted chronologically. */
    val points: List<TrackPoint>,
    /** Time of the first recorded point, in ms. */
    val firstSeen: Long,
    /** Time of the last recorded point, in ms. */
    val lastSeen: Long,
    /** Operator position. */
    val operatorLat: Double = 0.0,
    val operatorLon: Double = 0.0,
    /** Operator ID string. */
    val operatorId: String = "",
    /** Manufacturer string. */
    val manufacturer: String = "",
    /** Model string. */
    val model: String = "",
) {
    /** Duration of this track in milliseconds. */
    val durationMillis: Long get() = lastSeen - firstSeen

    /** Returns the point whose timestamp is the latest one <= [timestampMs], or null if track starts after that time. */
    fun getPointAt(timestampMs: Long): TrackPoint? {
        // After this guard, at least one point lies at or before the target, so the search below
        // always ends on a valid match.
        if (points.isEmpty() || timestampMs < points.first().timestampMs) return null
        var lo = 0
        var hi = points.size - 1
        while (lo < hi) {
            // Rounding mid up stops an endless loop once hi is lo + 1: for lo=0 and hi=1, mid is
            // 1.
            val mid = (lo + hi + 1) / 2
            if (points[mid].timestampMs <= timestampMs) {
                lo = mid
            } else {
                hi = mid - 1
            }
        }
        // For timestamps 10, 20 and 30 and a target of 25, the search ends on index 1 (20).
        return points[lo]
    }

    /** Duration formatted for display, e.g. "45s" or "2m 5s". */
    val durationText: String
        get() {
            val total = durationMillis / 1000
            return if (total < 60) "${total}s" else "${total / 60}m ${total % 60}s"
        }
}

/*
 * One timestamped track sample with coordinates, altitude, speed, rssi and status text.
 */
package talvator.dars

data class TrackPoint(
    val timestampMs: Long,
    val latitude: Double,
    val longitude: Double,
    val altitudeAgl: Double,
    val speedMs: Double,
    val rssi: Int,
    val status: String,
)

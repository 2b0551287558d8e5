/*
 * Plays recorded tracks back against time. load sets the replay window from the earliest track
 * start to the latest track end. It then builds per-track objects from each track's first point
 * and places them at the window start. play, seekTo and load all pass a timestamp to
 * updateTrackPositions, which binary-searches each track's points for the last one at or before
 * that time. Every position or state change is reported through progressListener as current, min,
 * max and playing.
 */
package talvator.dars

import android.graphics.Color
import com.galdetix.android.maps.MapView
import com.galdetix.android.maps.ak
import com.galdetix.android.maps.ar
import com.galdetix.android.maps.az
import com.galdetix.android.maps.q
import com.galdetix.coremap.log.Log
import com.galdetix.coremap.maps.coords.GeoPoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Plays back detection track history on the ATAK map.
 *
 * Drone markers (type a-u-A-M-F), operator markers and track polylines are added
 * to a separate overlay group, which is removed on [clear] or [dispose].
 */
class ReplayController(private val mapView: MapView) {

    companion object {
        private const val UPDATE_INTERVAL_MS = 100L
        private const val TAG = "DroneID.Replay"
        private val TRACK_COLOR = Color.argb(200, 255, 165, 0)
        private val OP_COLOR    = Color.argb(255, 255, 165, 0)
    }

    /**
     * MainScope dispatches on the main thread, so the playback loop's position updates and
     * listener calls run there.
     */
    private val scope: CoroutineScope = MainScope()
    private var playbackJob: Job? = null
    private var overlayGroup: ak? = null
    /**
     * All three maps are keyed by track.macAddress. Drone and line entries exist only for tracks with
     * at least one point, and operator entries only for tracks with non-zero operator coordinates.
     */
    private val droneMarkers = mutableMapOf<String, ar>()
    private val trackLines   = mutableMapOf<String, az>()
    private val opMarkers    = mutableMapOf<String, ar>()

    var isPlaying  = false;  private set
    var currentMs: Long = 0L; private set
    var minMs:  Long = 0L;  private set
    var maxMs:  Long = 0L;  private set
    var speed: Float = 1.0f
    var replayTracks: List<DroneTrack> = emptyList(); private set
    var progressListener: ((currentMs: Long, minMs: Long, maxMs: Long, isPlaying: Boolean) -> Unit)? = null

    fun load(session: DetectionSession) {
        // Stops any running playback and removes the previous session's objects and window before
        // the new tracks replace them.
        clear()
        replayTracks = session.tracks
        // With no tracks the window stays 0..0 and no group is created, so play returns
        // immediately.
        if (replayTracks.isEmpty()) return
        minMs = replayTracks.minOf { it.firstSeen }
        maxMs = replayTracks.maxOf { it.lastSeen }
        // Example: tracks spanning 1000–5000 and 3000–9000 give a window of 1000..9000, starting
        // at 1000.
        currentMs = minMs

        val group = q("Remote ID Replay")
        group.setMetaBoolean("addToObjList", false)
        mapView.rootGroup.a(group)
        overlayGroup = group

        for (track in replayTracks) {
            val uid = track.macAddress
            val firstPt = track.points.firstOrNull()
            if (firstPt != null) {
                val m = ar(GeoPoint(firstPt.latitude, firstPt.longitude, firstPt.altitudeAgl), "replay-drone-$uid")
                m.setType("a-u-A-M-F")
                m.setMetaString("callsign", "▶ ${track.displayName}")
                m.setAlwaysShowText(true)
                m.setShowLabel(true)
                droneMarkers[uid] = m
                overlayGroup?.d(m)
            }
            // Both coordinates must be non-zero. A track with operator coordinates but no points
            // gets a label saying it has no drone GPS.
            if (track.operatorLat != 0.0 && track.operatorLon != 0.0) {
                val op = ar(GeoPoint(track.operatorLat, track.operatorLon), "replay-op-$uid")
                op.setType("a-f-G-E-S")
                op.setMetaString("callsign",
                    if (firstPt != null) "▶ Op" else "▶ ${track.displayName} (no drone GPS)")
                op.setColor(OP_COLOR)
                op.setShowLabel(true)
                opMarkers[uid] = op
                overlayGroup?.d(op)
            }
            // The line starts empty; updateTrackPositions fills it once a track has reached two
            // points.
            if (firstPt != null) {
                val line = az("replay-track-$uid")
                line.setStrokeColor(TRACK_COLOR)
                line.setStrokeWeight(2.5)
                trackLines[uid] = line
                overlayGroup?.d(line)
            }
        }
        updateTrackPositions(currentMs)
        Log.d(TAG, "Loaded ${replayTracks.size} track(s), duration ${(maxMs - minMs) / 1000}s")
    }

    fun play() {
        // Ignored while already playing or when nothing is loaded.
        if (isPlaying || replayTracks.isEmpty()) return
        // Pressing play at the end restarts from minMs.
        if (currentMs >= maxMs) currentMs = minMs
        isPlaying = true
        playbackJob = scope.launch {
            while (isActive && isPlaying) {
                delay(UPDATE_INTERVAL_MS)
                // Each tick advances 100 ms times speed. Speed 2.0 moves 200 ms per tick, and 0.5
                // moves 50. Below 0.01 the product truncates to 0 and time stands still.
                currentMs += (UPDATE_INTERVAL_MS * speed).toLong()
                // At the end the position is clamped, the final frame is drawn, and the listener
                // is told playback stopped before the loop exits.
                if (currentMs >= maxMs) {
                    currentMs = maxMs
                    updateTrackPositions(currentMs)
                    isPlaying = false
                    progressListener?.invoke(currentMs, minMs, maxMs, false)
                    break
                }
                updateTrackPositions(currentMs)
                progressListener?.invoke(currentMs, minMs, maxMs, true)
            }
        }
    }

    fun stop() {
        // Clearing the flag also ends the loop through its while check. The listener is notified
        // even when nothing was playing.
        isPlaying = false
        playbackJob?.cancel()
        playbackJob = null
        progressListener?.invoke(currentMs, minMs, maxMs, false)
    }

    fun seekTo(ms: Long) {
        // Clamped to the loaded window. With nothing loaded the window is 0..0, so any value
        // becomes 0.
        currentMs = ms.coerceIn(minMs, maxMs)
        updateTrackPositions(currentMs)
        // Passes the current isPlaying, so seeking during playback continues from the new position
        // on the next tick.
        progressListener?.invoke(currentMs, minMs, maxMs, isPlaying)
    }

    fun clear() {
        stop()
        overlayGroup?.let { group ->
            group.a()
            mapView.rootGroup.b(group)
        }
        overlayGroup = null
        droneMarkers.clear()
        trackLines.clear()
        opMarkers.clear()
        replayTracks = emptyList()
        // stop already notified the listener using the old window values, before this reset.
        currentMs = 0L; minMs = 0L; maxMs = 0L
    }

    /** Clears the replay and cancels the playback scope. */
    fun dispose() {
        clear()
        // Once the scope is cancelled, coroutines launched by a later play are cancelled at once.
        scope.cancel()
    }

    private fun updateTrackPositions(atMs: Long) {
        for (track in replayTracks) {
            val uid = track.macAddress
            val points = track.points
            if (points.isEmpty()) continue
            val idx = findIndexAtOrBefore(points, atMs)
            // Before its second point a track's line is empty again, as at load, so a seek back
            // leaves no longer line behind.
            if (idx < 1) trackLines[uid]?.setPoints(emptyArray())
            // Tracks whose first point is later than atMs are skipped and keep their current
            // positions.
            if (idx < 0) continue
            val pt = points[idx]
            droneMarkers[uid]?.setPoint(GeoPoint(pt.latitude, pt.longitude, pt.altitudeAgl))
            // The line needs at least two points. It is rebuilt from points 0..idx inclusive each
            // time, so idx 3 gives four points and the line grows as time advances.
            if (idx > 0) {
                val pts = Array(idx + 1) { i ->
                    GeoPoint(points[i].latitude, points[i].longitude, points[i].altitudeAgl)
                }
                trackLines[uid]?.setPoints(pts)
            }
        }
    }

    private fun findIndexAtOrBefore(points: List<TrackPoint>, ms: Long): Int {
        // Expects points sorted by ascending timestampMs. Returns -1 when ms is before the first
        // point.
        if (points.isEmpty() || ms < points.first().timestampMs) return -1
        var lo = 0; var hi = points.size - 1
        while (lo < hi) {
            // Rounding mid upward makes lo = mid always shrink the range. Example: timestamps 0,
            // 100, 200 and ms 150 give mid 1 (lo=1), then mid 2 (hi=1), so the result is 1.
            val mid = (lo + hi + 1) / 2
            if (points[mid].timestampMs <= ms) lo = mid else hi = mid - 1
        }
        return lo
    }
}

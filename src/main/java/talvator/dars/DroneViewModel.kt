/*
 * Holds the plugin's UI state as read-only StateFlows, each backed by a private mutable flow. It
 * covers live aircraft, map center, selected drone address, current screen and settings page,
 * stored sessions, replay progress and tracks. Callers push values through setter methods.
 * updateReplay takes the same four arguments as ReplayController's progressListener. Sessions load
 * on the IO dispatcher inside viewModelScope, so the load is cancelled when the ViewModel is
 * cleared; a session ignored through ignoreSession stays out of them while the view model lives.
 */
package talvator.dars

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galdetix.coremap.maps.coords.GeoPoint
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class DroneViewModel : ViewModel() {
    private val aircraftState = MutableStateFlow<List<AircraftSnapshot>>(emptyList())
    val aircraft = aircraftState.asStateFlow()

    private val centerState = MutableStateFlow<GeoPoint?>(null)
    val center = centerState.asStateFlow()

    private val selectedAddressState = MutableStateFlow<Long?>(null)
    val selectedAddress = selectedAddressState.asStateFlow()

    private val navState = MutableStateFlow(Screen.LIVE_LIST)
    val nav = navState.asStateFlow()

    private val sessionsState = MutableStateFlow<List<DetectionSession>>(emptyList())
    val sessions = sessionsState.asStateFlow()

    private val selectedSessionState = MutableStateFlow<DetectionSession?>(null)
    val selectedSession = selectedSessionState.asStateFlow()

    private val replayStateMutable = MutableStateFlow(ReplayState())
    val replayStateFlow = replayStateMutable.asStateFlow()

    private val tracksState = MutableStateFlow<List<DroneTrack>>(emptyList())
    val tracks = tracksState.asStateFlow()

    private val pageState = MutableStateFlow("")
    val page = pageState.asStateFlow()

    /** The log files of the sessions the user ignored; their files stay on the storage. */
    private val ignoredFiles = java.util.concurrent.ConcurrentHashMap.newKeySet<File>()

    fun loadSessions(dir: File) {
        viewModelScope.launch(Dispatchers.IO) {
            // Assigning a MutableStateFlow value from the IO thread is allowed; collectors receive
            // the list on their own dispatchers.
            sessionsState.value = DroneHistoryLoader.loadHistory(dir).filter { it.file !in ignoredFiles }
        }
    }

    fun ignoreSession(session: DetectionSession) {
        ignoredFiles.add(session.file)
        sessionsState.value = sessionsState.value.filter { it.file != session.file }
    }

    fun selectSession(session: DetectionSession) {
        selectedSessionState.value = session
    }

    fun navigate(navScreen: Screen) {
        navState.value = navScreen
    }

    fun openSettings(page: String = "") {
        pageState.value = page
        navState.value = Screen.SETTINGS
    }

    fun setPage(page: String) {
        pageState.value = page
    }

    /**
     * Merges snapshots that share an identity string, keeping the one whose connection lasted
     * longer. Missing details count as 0, and ties keep the earlier one. Snapshots without an
     * identity are all kept and placed first. Example: identity X with durations 3000 then 5000
     * keeps the 5000 one, in the first X's position, because LinkedHashMap keeps insertion order
     * on replace.
     */
    private fun dedupeAircraft(list: List<AircraftSnapshot>): List<AircraftSnapshot> {
        val byIdentity = LinkedHashMap<String, AircraftSnapshot>()
        val noIdentity = mutableListOf<AircraftSnapshot>()

        for (item in list) {
            val identity = item.identityString
            if (identity.isNullOrEmpty()) {
                noIdentity.add(item)
                continue
            }
            val existing = byIdentity[identity]
            if (existing == null) {
                byIdentity[identity] = item
                continue
            }
            val newDuration = item.connectionDetails?.durationMillis ?: 0L
            val oldDuration = existing.connectionDetails?.durationMillis ?: 0L
            // Keep the connection with the longer duration
            if (newDuration > oldDuration) {
                byIdentity[identity] = item
            }
        }

        return (noIdentity + byIdentity.values)
    }

    fun updateAircraft(aircraftMap: Map<Long, AircraftObject>) {
        // The map keys are dropped, and order follows the map's value iteration.
        val rawList = aircraftMap.values.map { AircraftSnapshot.fromAircraft(it) }
        aircraftState.value = dedupeAircraft(rawList)
    }

    fun setCenter(point: GeoPoint?) {
        centerState.value = point
    }

    fun reset() {
        // Also returns speedMultiplier to 1.0 and empties the track list.
        replayStateMutable.value = ReplayState()
        tracksState.value = emptyList()
    }

    fun select(address: Long?) {
        selectedAddressState.value = address
        // A non-null address opens the detail screen; null returns to the list.
        navState.value = if (address != null) Screen.LIVE_DETAIL else Screen.LIVE_LIST
    }

    fun setTracks(tracks: List<DroneTrack>) {
        tracksState.value = tracks
    }

    fun updateReplay(currentMs: Long, minMs: Long, maxMs: Long, isPlaying: Boolean) {
        // copy keeps speedMultiplier, so a speed set through setSpeed survives progress updates.
        replayStateMutable.value = replayStateMutable.value.copy(
            currentMs = currentMs,
            minMs = minMs,
            maxMs = maxMs,
            isPlaying = isPlaying,
        )
    }

    /**
     * Counts aircraft after deduplication, not the raw map size.
     */
    val aircraftCount: Int get() = aircraftState.value.size

    fun setSpeed(speed: Float) {
        replayStateMutable.value = replayStateMutable.value.copy(speedMultiplier = speed)
    }
}

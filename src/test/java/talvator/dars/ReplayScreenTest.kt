/*
 * The replay screen composed in a ComponentActivity with the receiver, view model and replay
 * controller the plug-in wires: play moves the drone marker and draws its track, the seek bar moves
 * it back and shortens the track, leaving clears the replay; the KML export writes the session's
 * tracks. Nodes are found through the semantics tree with ComposeTestSupport (no compose ui-test on
 * the class path).
 */
package talvator.dars

import android.os.Environment
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.getOrNull
import com.galdetix.android.droneid.DroneIDDropDownReceiver
import com.galdetix.android.maps.MapView
import com.galdetix.android.maps.ar
import com.galdetix.android.maps.az
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import talvator.dars.ComposeTestSupport.click
import talvator.dars.ComposeTestSupport.closeAll
import talvator.dars.ComposeTestSupport.compose
import talvator.dars.ComposeTestSupport.texts

@RunWith(RobolectricTestRunner::class)
class ReplayScreenTest {

    private val context = RuntimeEnvironment.getApplication()
    private val map = MapView(context)
    private val viewModel = DroneViewModel()
    private val replay = ReplayController(map).also { r ->
        // As the map component wires it: the controller's progress goes to the view model.
        r.progressListener = { currentMs, minMs, maxMs, isPlaying -> viewModel.updateReplay(currentMs, minMs, maxMs, isPlaying) }
    }
    /**
     * The receiver shares the map, view model and replay controller the test inspects, so the
     * screen's actions can be observed on them.
     */
    private val receiver = DroneIDDropDownReceiver(map, context, viewModel, replay)

    /**
     * One track of three points one second apart, from 1,000 to 3,000 ms, each 0.1 degree further
     * north and east and at 30 m. The screen shows this span as 0:00 to 0:02.
     */
    private val session = DetectionSession(
        File("DARS_2026_01_01_10_00_00.csv"), 0L,
        listOf(DroneTrack("A1B2C3", "Drone-A1B2C3", listOf(
            TrackPoint(1_000L, 10.0, 20.0, 30.0, 5.0, -60, "Airborne"),
            TrackPoint(2_000L, 10.1, 20.1, 30.0, 5.0, -60, "Airborne"),
            TrackPoint(3_000L, 10.2, 20.2, 30.0, 5.0, -60, "Airborne")), 1_000L, 3_000L)))

    @After
    fun close() = closeAll()

    @Test
    fun playMovesTheMarkerSeekingMovesItBackAndLeavingClearsTheReplay() {
        // State read inside the composition, so that onBack can remove the screen just as leaving
        // it would.
        val shown = mutableStateOf(true)
        val root = compose { if (shown.value) ReplayScreen(receiver, session, onBack = { shown.value = false }) }
        val marker = map.a("replay-drone-A1B2C3") as ar
        val line = map.a("replay-track-A1B2C3") as az
        // Before play, the marker sits on the first point, latitude 10.0.
        assertEquals(10.0, marker.point.latitude, 1e-9)
        assertTrue(strings(root()).containsAll(listOf("0:00", "0:02")))

        click(node(root(), "▶  PLAY"))
        // 1,150 ms of looper time passes. The assertions expect the second point (2,000 ms) to be
        // reached but not the third.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_150))
        assertEquals(10.1, marker.point.latitude, 1e-9)
        // The drawn track holds the two points played so far.
        assertEquals(2, line.points.size)
        assertEquals("0:01", strings(root()).first { it.startsWith("0:0") })

        // The seek bar is the first node that offers SetProgress. Setting it to 0 seeks to the
        // start: the marker goes back to the first point and the track empties.
        val slider = find(root()) { it.config.getOrNull(SemanticsActions.SetProgress) != null }!!
        slider.config[SemanticsActions.SetProgress].action!!.invoke(0f)
        ShadowLooper.idleMainLooper()
        assertEquals(10.0, marker.point.latitude, 1e-9)
        assertEquals(0, line.points.size)

        // Back runs onBack, which drops the screen from composition. Leaving must remove the
        // replay group from the map and reset the view model to a default ReplayState.
        click(node(root(), "Back"))
        assertNull(map.rootGroup.c("Remote ID Replay"))
        assertEquals(ReplayState(), viewModel.replayStateFlow.value)
    }

    @Test
    fun exportKmlWritesTheSessionTracks() {
        val root = compose { ReplayScreen(receiver, session, onBack = {}) }
        // The export is expected under external storage in atak/export, and single() requires
        // exactly one file there.
        val dir = File(Environment.getExternalStorageDirectory(), "atak/export")
        // The export button is the list's last item, below the first screenful.
        find(root()) { it.config.getOrNull(SemanticsActions.ScrollToIndex) != null }!!
            .config[SemanticsActions.ScrollToIndex].action!!.invoke(2)
        click(node(root(), "⤓  EXPORT KML"))
        // Waits up to five seconds, idling the main looper, until a toast appears.
        val deadline = System.currentTimeMillis() + 5_000
        while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            ShadowLooper.idleMainLooper()
        }
        val file = dir.listFiles()!!.single()
        assertEquals("KML exported: ${file.name}", ShadowToast.getTextOfLatestToast())
        val kml = file.readText()
        assertTrue(kml.contains("<name>Drone-A1B2C3 Track</name>"))
        // KML writes coordinates as longitude,latitude,altitude, so the first point (lat 10.0, lon
        // 20.0, alt 30.0) reads 20.0,10.0,30.0.
        assertTrue(kml.contains("20.0,10.0,30.0 20.1,10.1,30.0 20.2,10.2,30.0"))
    }

    /**
     * Depth-first search that returns the first match, checking a parent before its children.
     */
    private fun find(n: SemanticsNode, match: (SemanticsNode) -> Boolean): SemanticsNode? =
        if (match(n)) n else n.children.firstNotNullOfOrNull { find(it, match) }

    private fun strings(root: SemanticsNode) = texts(root).map { it.second }

    /**
     * Finds a node by its label through ComposeTestSupport; !! throws a NullPointerException when
     * there is none.
     */
    private fun node(root: SemanticsNode, label: String) = ComposeTestSupport.find(root, label)!!
}

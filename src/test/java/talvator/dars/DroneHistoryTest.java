/*
 * History: the CSV files DroneIdCsvLogger writes, one per run, come back through the view model
 * (DroneViewModel.loadSessions, DroneHistoryLoader) as sessions of drone tracks; replaying one
 * moves its marker on the map.
 */
package talvator.dars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galdetix.android.maps.MapView;
import com.galdetix.android.maps.ar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DroneHistoryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static AircraftObject aircraft(long mac, double lat, double lon) {
        AircraftObject a = new AircraftObject(mac);
        Location2 l = new Location2();
        l.setLatitude(lat);
        l.setLongitude(lon);
        a.setStatusInfo(l);
        return a;
    }

    /** Waits for the wall clock's next second, so a second logger gets its own file name. */
    private static void nextSecond() throws InterruptedException {
        long s = System.currentTimeMillis() / 1000;
        while (System.currentTimeMillis() / 1000 == s) Thread.sleep(20);
    }

    @Test
    public void twoRunsComeBackAsTwoSessionsAndAMalformedLineIsSkipped() throws Exception {
        File dir = tmp.newFolder("dars");
        DroneIdCsvLogger first = new DroneIdCsvLogger(dir);
        first.logDroneRecord(aircraft(0xA1B2C3L, 48.1, 11.5));
        Thread.sleep(5);
        first.logDroneRecord(aircraft(0xA1B2C3L, 48.2, 11.6));
        first.stopWriter();
        try (FileWriter w = new FileWriter(first.getSessionFile(), true)) {
            w.write("not,a,detection\n");
        }
        nextSecond();
        DroneIdCsvLogger second = new DroneIdCsvLogger(dir);
        second.logDroneRecord(aircraft(0xD4E5F6L, 50.0, 8.0));
        second.stopWriter();

        DroneViewModel viewModel = new DroneViewModel();
        viewModel.loadSessions(dir);
        long deadline = System.currentTimeMillis() + 5_000;
        while (viewModel.getSessions().getValue().isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        List<DetectionSession> sessions = viewModel.getSessions().getValue();

        assertEquals(2, sessions.size());
        // Newest first.
        assertEquals(second.getSessionFile(), sessions.get(0).getFile());
        DroneTrack newer = sessions.get(0).getTracks().get(0);
        assertEquals("D4E5F6", newer.getMacAddress());
        assertEquals(1, newer.getPoints().size());
        DetectionSession older = sessions.get(1);
        assertEquals(1, older.getTracks().size());
        DroneTrack track = older.getTracks().get(0);
        assertEquals("A1B2C3", track.getMacAddress());
        assertEquals(2, track.getPoints().size());
        assertEquals(48.2, track.getPoints().get(1).getLatitude(), 1e-9);
    }

    private static DetectionSession session() {
        List<TrackPoint> points = Arrays.asList(
                new TrackPoint(1_000L, 10.0, 20.0, 30.0, 5.0, -60, "Airborne"),
                new TrackPoint(2_000L, 10.1, 20.1, 30.0, 5.0, -60, "Airborne"),
                new TrackPoint(3_000L, 10.2, 20.2, 30.0, 5.0, -60, "Airborne"));
        DroneTrack track = new DroneTrack("A1B2C3", "Drone-A1B2C3", points, 1_000L, 3_000L,
                0.0, 0.0, "", "", "");
        return new DetectionSession(new File("DARS_2026_01_01_10_00_00.csv"), 0L, Arrays.asList(track));
    }

    @Test
    public void replayMovesTheMarkerAsTimePassesAndSeekingMovesItBack() {
        MapView map = new MapView(RuntimeEnvironment.getApplication());
        ReplayController replay = new ReplayController(map);
        replay.load(session());
        assertNotNull(map.getRootGroup().c("Remote ID Replay"));
        ar marker = (ar) map.a("replay-drone-A1B2C3");
        assertEquals(10.0, marker.getPoint().getLatitude(), 1e-9);

        replay.play();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_150));
        assertEquals(10.1, marker.getPoint().getLatitude(), 1e-9);

        replay.seekTo(1_000L);
        assertEquals(10.0, marker.getPoint().getLatitude(), 1e-9);

        replay.clear();
        assertNull(map.getRootGroup().c("Remote ID Replay"));
    }
}

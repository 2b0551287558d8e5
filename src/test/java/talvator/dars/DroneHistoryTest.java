/*
 * History: the CSV files DroneIdCsvLogger writes, one per run, come back through the view model
 * (DroneViewModel.loadSessions, DroneHistoryLoader) as sessions of drone tracks.
 */
package talvator.dars;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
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
        a.setLocation(l);
        return a;
    }

    /** Waits for the wall clock's next second, so a second logger gets its own file name. */
    private static void nextSecond() throws InterruptedException {
        // Whole seconds since the epoch; the loop polls every 20 ms until that count moves on.
        long s = System.currentTimeMillis() / 1000;
        while (System.currentTimeMillis() / 1000 == s) Thread.sleep(20);
    }

    @Test
    public void twoRunsComeBackAsTwoSessionsAndAMalformedLineIsSkipped() throws Exception {
        File dir = tmp.newFolder("dars");
        DroneIdCsvLogger first = new DroneIdCsvLogger(dir);
        first.logDroneRecord(aircraft(0xA1B2C3L, 48.1, 11.5));
        // A few milliseconds pass between the first run's two rows.
        Thread.sleep(5);
        first.logDroneRecord(aircraft(0xA1B2C3L, 48.2, 11.6));
        // The writer is stopped before the extra line is appended, so the malformed row lands
        // after both logged rows in the first run's file.
        first.stopWriter();
        try (FileWriter w = new FileWriter(first.getSessionFile(), true)) {
            w.write("not,a,detection\n");
        }
        // Without this wait, both loggers could start within the same second.
        nextSecond();
        DroneIdCsvLogger second = new DroneIdCsvLogger(dir);
        second.logDroneRecord(aircraft(0xD4E5F6L, 50.0, 8.0));
        second.stopWriter();

        // loadSessions works off the calling thread, so the list is polled below for up to 5 s, 20
        // ms at a time, until it is no longer empty.
        DroneViewModel viewModel = new DroneViewModel();
        viewModel.loadSessions(dir);
        long deadline = System.currentTimeMillis() + 5_000;
        while (viewModel.getSessions().getValue().isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        List<DetectionSession> sessions = viewModel.getSessions().getValue();

        // Two files give two sessions, and the malformed line adds no third track to the older
        // one.
        assertEquals(2, sessions.size());
        // Newest first.
        assertEquals(second.getSessionFile(), sessions.get(0).getFile());
        DroneTrack newer = sessions.get(0).getTracks().get(0);
        // The MAC long 0xD4E5F6 comes back as the six-digit upper-case hex string.
        assertEquals("D4E5F6", newer.getMacAddress());
        assertEquals(1, newer.getPoints().size());
        DetectionSession older = sessions.get(1);
        assertEquals(1, older.getTracks().size());
        DroneTrack track = older.getTracks().get(0);
        assertEquals("A1B2C3", track.getMacAddress());
        // Both rows of the first run stay one track with two points, in logging order: index 1 is
        // the second row at 48.2.
        assertEquals(2, track.getPoints().size());
        assertEquals(48.2, track.getPoints().get(1).getLatitude(), 1e-9);
    }

    @Test
    public void aLoggerWhoseFileCannotBeOpenedStopsTakingRows() throws Exception {
        // A plain file named "dars" is passed where a directory is expected, so no session file
        // can be created under it.
        File notADirectory = tmp.newFile("dars");
        DroneIdCsvLogger logger = new DroneIdCsvLogger(notADirectory);
        // The private queue is read through reflection to see whether rows still wait to be
        // written.
        java.lang.reflect.Field queue = DroneIdCsvLogger.class.getDeclaredField("queue");
        queue.setAccessible(true);
        int queued = 0;
        // Up to 100 rows are logged, 20 ms apart. After each row the queue is measured, and the
        // loop stops at the first empty reading, which shows the logger no longer holds what it is
        // given.
        for (int i = 0; i < 100; i++) {
            logger.logDroneRecord(aircraft(0xA1B2C3L, 48.1, 11.5));
            queued = ((java.util.Collection<?>) queue.get(logger)).size();
            if (queued == 0) break;
            Thread.sleep(20);
        }
        assertEquals(0, queued);
    }
}

/*
 * Logs aircraft snapshots as CSV, one file per logger instance. The constructor names the file
 * from the current time and starts a single writer thread. logDroneRecord builds each row on the
 * caller's thread and only enqueues it, and only the writer thread appends rows to the file. The
 * volatile running flag links the two sides: after stopWriter clears it, new rows are refused and
 * the thread exits once the queue is drained; a writer that fails clears it too.
 */
package talvator.dars;

import com.galdetix.coremap.log.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Session-based CSV logger. Rows are queued and written
 * by a single background thread.
 *
 * One file per session: DARS_yyyy_MM_dd_HH_mm_ss.csv
 *
 * CSV fields:
 *   timestamp_ms, mac, rssi, transport,
 *   lat, lon, alt_agl, speed, status,
 *   uas_id, operator_id,
 *   op_lat, op_lon,
 *   make, model
 */
public class DroneIdCsvLogger {

    private static final String LOG_TAG =
            "DroneID.Logger";

    private static final String CSV_HEADER =
            "timestamp_ms,mac,rssi,transport," +
            "lat,lon,alt_agl,speed,status," +
            "uas_id,operator_id," +
            "op_lat,op_lon," +
            "make,model";

    private final File                   sessionFile;
    /**
     * Unbounded, so offer does not block; it hands rows from any caller thread to the single
     * writer.
     */
    private final BlockingQueue<String>  queue =
            new LinkedBlockingQueue<>();

    private Thread  writerThread;
    private volatile boolean running = false;

    public DroneIdCsvLogger(File logDir) {
        logDir.mkdirs();

        // Locale.US keeps the name in ASCII digits on any device locale; names are unique only to
        // the second.
        String stamp = new SimpleDateFormat(
                "yyyy_MM_dd_HH_mm_ss", Locale.US)
                .format(new Date());

        sessionFile = new File(logDir,
                "DARS_" + stamp + ".csv");

        startWriterThread();
        Log.d(LOG_TAG, "Session file: "
                + sessionFile.getName());
    }

    /**
     * Quotes one field: null or empty gives an empty field, and a value with a comma, double quote
     * or newline is wrapped in quotes with inner quotes doubled, e.g. a,"b" becomes "a,""b""".
     * Anything else passes unchanged.
     */
    private String csv(String value) {
        if (value == null || value.isEmpty()) return "";
        if (value.contains(",")
                || value.contains("\"")
                || value.contains("\n")) {
            return "\""
                    + value.replace("\"", "\"\"")
                    + "\"";
        }
        return value;
    }

    private void startWriterThread() {
        running      = true;
        writerThread = new Thread(() -> {
            // Opens in append mode and closes through try-with-resources whenever the thread ends;
            // the header is written each time this thread opens the file.
            try (BufferedWriter out = new BufferedWriter(
                    new FileWriter(sessionFile, true))) {

                out.write(CSV_HEADER);
                out.newLine();

                // Keeps looping after running turns false until the queue is empty, so rows queued
                // before the stop are still written.
                while (running
                        || !queue.isEmpty()) {
                    // The 200 ms timeout lets an idle loop recheck running, so a stop is seen
                    // within about 200 ms.
                    String line = queue.poll(
                            200, TimeUnit.MILLISECONDS);
                    if (line != null) {
                        out.write(line);
                        out.newLine();
                        out.flush();
                    }
                }

            } catch (InterruptedException e) {
            } catch (Exception e) {
                Log.e(LOG_TAG,
                        "Write thread error: "
                        + e.getMessage());
            }
            // However the thread ends, later rows are refused and queued ones dropped, so a file
            // that failed does not leave rows piling up with no writer.
            running = false;
            queue.clear();
        }, "DroneID-Logger");

        // Daemon, so a logger that was never stopped does not keep the process alive.
        writerThread.setDaemon(true);
        writerThread.start();
    }

    /** Stops the writer once the queue is drained, waiting up to 3 s. */
    public void stopWriter() {
        running = false;
        try {
            Thread t = writerThread;
            if (t != null) {
                // Waits at most 3000 ms; a longer drain goes on in the background after this
                // returns.
                t.join(3000);
            }
        } catch (InterruptedException ignored) {
        }
        Log.d(LOG_TAG, "Logger closed: "
                + sessionFile.getName());
    }

    /** Returns the current session CSV file. */
    public File getSessionFile() {
        return sessionFile;
    }

    /**
     * Enqueues one CSV row for an aircraft.
     * Skips silently if there is no position,
     * no UAS ID and no operator location yet.
     */
    public void logDroneRecord(
            AircraftObject aircraft) {

        if (!running) return;

        Location2        location = aircraft.getLocation();
        OperatorLocation operator = aircraft.getSystem();

        // A position of exactly 0.0, 0.0 counts as absent; latitude 0.0 with longitude 12.5 still
        // counts as heard.
        boolean heardAstm =
            location != null
            && (location.getLatitude() != 0.0
                    || location.getLongitude() != 0.0);

        String uasId = aircraft.getIdentityString();

        boolean heardOperator =
            operator != null
            && (operator.getLatitude() != 0.0
                    || operator.getLongitude() != 0.0);

        // Skip if we have neither a position,
        // a UAS ID nor an operator location yet
        if (!heardAstm
                && uasId == null
                && !heardOperator) {
            return;
        }

        DurationRecord connection = aircraft.getConnection();
        BoundedPayloadRecord operatorId = aircraft.getOperatorId();
        FaaRegistryData faaRecord = aircraft.getFaaRecord();

        String timeStamp = String.valueOf(
                System.currentTimeMillis());

        // The mac column is the numeric address in upper-case hex, e.g. 0xa1b2c3 gives A1B2C3; the
        // uas_id column takes getIdentityString instead.
        String macField = Long.toHexString(
                aircraft.getAddress()).toUpperCase(Locale.US);

        // Fills the 15 header columns in order, with defaults for missing parts: rssi 0, lat/lon
        // 0.0, alt_agl -1000.0, speed 255.0, text fields empty. Altitude and speed come from the
        // Location message even when its position is 0,0. op_lat and op_lon are written whenever an
        // operator location exists. Doubles are joined through Double.toString, which always uses
        // a dot.
        String row = timeStamp
                + ","
                + macField
                + ","
                + (connection != null ? connection.rssi : 0)
                + ","
                + csv(connection != null
                        ? connection.transport : null)
                + ","
                // ASTM position
                + (heardAstm ? location.getLatitude() : 0.0)
                + ","
                + (heardAstm ? location.getLongitude() : 0.0)
                + ","
                + (location != null ? location.getAltitudeAgl() : -1000.0)
                + ","
                + (location != null ? location.getSpeed() : 255.0)
                + ","
                + csv(location != null
                        && location.getStatus() != null
                                ? location.getStatus().toString() : null)
                + ","
                + csv(uasId)
                + ","
                + csv(operatorId != null ? operatorId.getPayloadText() : null)
                + ","
                + (operator != null ? operator.getLatitude()   : 0.0)
                + ","
                + (operator != null ? operator.getLongitude()   : 0.0)
                + ","
                + csv(faaRecord != null ? faaRecord.getMake() : null)
                + ","
                + csv(faaRecord != null
                        ? faaRecord.getModel() : null);

        queue.offer(row);
    }
}

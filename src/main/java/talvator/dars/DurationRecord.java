/*
 * Holds a duration with counters, timing fields and text tags, and renders the duration as text.
 */
package talvator.dars;

import java.util.Locale;

/**
 * Record holding a measured duration.
 */
public class DurationRecord extends VersionedStatus {

    // Duration in milliseconds
    public long durationMillis;

    public int count;
    public long baseRealtimeNanos;
    public long endNanos;
    /** Wall-clock time of the latest frame, epoch milliseconds. */
    public long timestamp;
    /** The sender's MAC as text, its RSSI in dBm and the scanner's source tag. */
    public String address;
    public int rssi;
    public String transport;
    public String version;

    /**
     * Below one second it prints milliseconds padded to three columns (45 gives " 45 ms"),
     * otherwise seconds with one decimal (1500 gives "1.5 s").
     */
    public String formatDuration() {
        long sec = durationMillis / 1000;
        if (sec == 0)
            return String.format(Locale.US, "%3d ms", durationMillis);
        return String.format(Locale.US, "%.1f s", durationMillis / 1e3);
    }
}

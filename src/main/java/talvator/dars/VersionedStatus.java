/*
 * Holds a count, a version and an elapsed-realtime base in nanoseconds, each set through a plain
 * setter and read back as raw values or display strings. getTimestampString maps the monotonic
 * base to wall-clock time by measuring how long ago the base was and subtracting that from the
 * current time. All three fields read 0 until their setters are called.
 */
package talvator.dars;

import android.os.SystemClock;

import java.sql.Timestamp;
import java.util.Locale;

/**
 * Mutable status snapshot: a count, a version and an elapsed-realtime base.
 *
 * <p>The elapsed-realtime base is converted to wall-clock time through
 * {@link System#currentTimeMillis()} for display.</p>
 */
public class VersionedStatus {

    private int count;
    private long baseRealtimeNanos;
    private int version;

    /**
     * Raw tracked object count at the time the snapshot was collected.
     *
     * @return object count
     */
    int getCount() {
        return this.count;
    }

    /**
     * Fixed-width count label for compact status displays (the message counter of a Remote ID
     * message).
     *
     * @return count right-aligned to three characters
     */
    public String getMsgCounterAsString() {
        // Pads to width three: 7 gives "  7", while 1234 keeps all four digits.
        return String.format(Locale.US, "%3d", this.count);
    }

    /**
     * Version attached to this snapshot.
     *
     * @return version number
     */
    public int getVersion() {
        return this.version;
    }

    /**
     * Compact version label.
     *
     * @return version label
     */
    public String formatVersion() {
        // Version 3 gives "v.3".
        return String.format(Locale.US, "v.%d", this.version);
    }

    /**
     * Elapsed realtime anchor in nanoseconds.
     *
     * @return elapsed realtime nanos used as the status timestamp base
     */
    long getBaseRealtimeNanos() {
        return this.baseRealtimeNanos;
    }

    /**
     * Converts the stored elapsed-realtime base into a wall-clock string.
     *
     * <p>The time elapsed since the base is subtracted from the current
     * wall-clock time.</p>
     *
     * @return timestamp string for display
     */
    public String getTimestampString() {
        final long nowRealtimeNanos = SystemClock.elapsedRealtimeNanos();
        // For example, with a base taken 5 s ago, durationMillis is 5000 and the result is the
        // current wall-clock time minus 5 s. Integer division drops sub-millisecond parts. A base
        // left at 0 yields roughly the wall-clock time of boot.
        final long durationMillis = (nowRealtimeNanos - this.getBaseRealtimeNanos()) / 1_000_000L;
        final long baseTimestampMillis = System.currentTimeMillis() - durationMillis;
        final Timestamp timestamp = new Timestamp(baseTimestampMillis);
        // Timestamp.toString prints yyyy-mm-dd hh:mm:ss.fffffffff in the device's default time
        // zone.
        return timestamp.toString();
    }

    /**
     * Whether the version is above 2.
     *
     * @return true for versions greater than 2
     */
    public boolean isModern() {
        // Version 3 and above count as modern; version 2 does not.
        return this.version > 2;
    }

    /**
     * Sets the snapshot count.
     *
     * @param count object count
     */
    public void setCount(final int count) {
        this.count = count;
    }

    /**
     * Sets the version labeled by this snapshot.
     *
     * @param version version number
     */
    public void setVersion(final int version) {
        this.version = version;
    }

    /**
     * Sets the elapsed realtime timestamp base.
     *
     * @param baseRealtimeNanos elapsed realtime nanos
     */
    public void setBaseRealtimeNanos(final long baseRealtimeNanos) {
        this.baseRealtimeNanos = baseRealtimeNanos;
    }

}

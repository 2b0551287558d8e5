/*
 * Shares per-drone team labels between devices as CoT events of a dedicated type. publishLabel
 * turns the local label for a serial into an event XML string, parses it and hands it on. A
 * registered receiver filters incoming events by type and passes their dars_label detail to
 * applyLabelFromDetail, which writes into the CallsignFormatter store. The receiver field is the
 * shared state, guarded by the synchronized register and unregister methods.
 */
package talvator.dars;

import android.os.Bundle;

import com.galdetix.android.cot.CotMapComponent;
import com.galdetix.comms.CommsMapComponent;
import com.galdetix.coremap.cot.event.CotDetail;
import com.galdetix.coremap.cot.event.CotEvent;
import com.galdetix.coremap.log.Log;

import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Syncs drone team labels over CoT using {@code t-x-dars-label} events. Received labels
 * are applied to the local label store.
 */
public final class LabelCotSync {

    private static final String TAG = "DroneID.LabelSync";

    /** CoT type carrying a single drone label. */
    public static final String LABEL_COT_TYPE = "t-x-dars-label";
    /**
     * Seven days in milliseconds, 7 × 24 × 60 × 60 × 1000 = 604,800,000, added to now for the
     * event's stale time.
     */
    private static final long STALE_MILLIS = 7L * 24L * 60L * 60L * 1000L;

    /**
     * Non-null exactly while a listener is registered with the comms component.
     */
    private static com.galdetix.comms.g.b receiver;

    private LabelCotSync() {
    }

    /**
     * Publish this drone's current label over CoT. The serial travels as a {@code serial}
     * attribute; the event UID is a stable per-serial UUID.
     */
    public static void publishLabel(String serial) {
        CallsignFormatter.TeamLabel team = CallsignFormatter.getTeamLabel(serial);
        // A serial with no stored label publishes nothing.
        if (team == null) {
            return;
        }
        try {
            // A new formatter per call because SimpleDateFormat is not thread-safe; time, start
            // and stale are written in UTC with a literal Z.
            DateFormat time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            time.setTimeZone(TimeZone.getTimeZone("UTC"));
            long now = System.currentTimeMillis();
            // A name-based UUID from the trimmed UTF-8 serial, so the same serial always maps to
            // the same event UID, and " ABC " and "ABC" share one.
            String eventUid = "dars-label-" + UUID.nameUUIDFromBytes(serial.trim().getBytes(StandardCharsets.UTF_8));
            // The point at 0,0 is only a filler; the detail carries the data. Serial and label are
            // escaped, while color and timestamp are numbers and go in as they are.
            String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"
                    + "<event version=\"2.0\" uid=\"" + eventUid + "\" type=\"" + LABEL_COT_TYPE + "\""
                    + " time=\"" + time.format(new Date(now)) + "\"" + " start=\"" + time.format(new Date(now)) + "\""
                    + " stale=\"" + time.format(new Date(now + STALE_MILLIS)) + "\"" + " how=\"h-g-i-g-o\">"
                    + "<point lat=\"0\" lon=\"0\" hae=\"0\" ce=\"9999999\" le=\"9999999\"/>"
                    + "<detail><dars_label " + "serial=\"" + escapeXml(serial.trim()) + "\" " + "label=\""
                    + escapeXml(team.label) + "\" " + "label_color=\"" + team.color + "\" " + "label_ts=\""
                    + team.timestamp + "\"/></detail></event>";
            CotEvent event = CotEvent.parse(xml);
            // A string that fails to parse or validate is not sent, and nothing is logged.
            if (event != null && event.isValid()) {
                CotMapComponent.h().a(event);
            }
        } catch (Exception e) {
            Log.w(TAG, "label publish failed: " + e.getMessage());
        }
    }

    /** Store {@code teamLabel} locally and publish it. */
    public static void saveLabel(String serial, String teamLabel, int teamColor) {
        // Stores the label first so publishLabel reads the new value; the reverse order would send
        // the old label.
        CallsignFormatter.setTeamLabel(serial, teamLabel, teamColor);
        publishLabel(serial);
    }

    /** Register the listener that applies incoming label CoT. Idempotent. */
    public static synchronized void registerReceiver() {
        // Repeated calls keep the one listener, so incoming events are not applied twice.
        if (receiver != null) {
            return;
        }
        receiver = new com.galdetix.comms.g.b() {
            @Override
            public void a(CotEvent event, Bundle extra) {
                try {
                    // Events of any other type are ignored, so the listener can share the general
                    // CoT feed.
                    if (event == null || !LABEL_COT_TYPE.equals(event.getType())) {
                        return;
                    }
                    CotDetail detail = event.getDetail();
                    CotDetail labelDetail = detail == null ? null : detail.getFirstChildByName(0, "dars_label");
                    if (labelDetail == null) {
                        return;
                    }
                    // The serial comes from the detail attribute, not from the event UID.
                    applyLabelFromDetail(labelDetail.getAttribute("serial"), labelDetail);
                } catch (Exception e) {
                    Log.w(TAG, "label receive failed: " + e.getMessage());
                }
            }
        };
        try {
            CommsMapComponent.c().a(receiver);
        } catch (Exception e) {
            // Cleared, so a later call tries the registration again.
            receiver = null;
            Log.w(TAG, "label listener not registered: " + e.getMessage());
        }
    }

    public static synchronized void unregisterReceiver() {
        if (receiver == null) {
            return;
        }
        try {
            // Failures while removing are ignored and the field is cleared anyway, so a later
            // register makes a fresh listener.
            CommsMapComponent.c().b(receiver);
        } catch (Exception ignored) {
        }
        receiver = null;
    }

    /** Apply a `dars_label` CoT detail to the local label store. */
    public static boolean applyLabelFromDetail(String serial, CotDetail labelDetail) {
        // A detail without label_ts is rejected. The label attribute itself may be missing and is
        // passed on as null.
        if (serial == null || labelDetail == null || labelDetail.getAttribute("label_ts") == null) {
            return false;
        }
        // A missing or non-numeric label_color becomes 0 instead of rejecting the label.
        int color = 0;
        try {
            color = Integer.parseInt(labelDetail.getAttribute("label_color"));
        } catch (Exception ignored) {
        }
        try {
            // The store decides whether the label is applied; a label_ts that does not parse as a
            // long gives false.
            return CallsignFormatter.applyTeamLabel(serial, labelDetail.getAttribute("label"), color,
                            Long.parseLong(labelDetail.getAttribute("label_ts")));
        } catch (Exception ignored) {
            return false;
        }
    }

    private static String escapeXml(String value) {
        // Ampersands are replaced first so the entities added by the later replaces are not
        // escaped again; a<"b" becomes a&lt;&quot;b&quot;.
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }
}

/*
 * Copies Remote ID attributes between a CoT "remoteid" detail and a marker's meta map, in both
 * directions. The three-argument a reads an incoming detail. It stamps the local receive time and
 * stores each present attribute under a "remoteid_" meta key. It hands the serial to LabelCotSync
 * and, when both serial and base_name exist, rebuilds the callsign and title through
 * CallsignFormatter. The two-argument a goes the other way. It builds a fresh "remoteid" detail
 * from that meta, passes strings through CotSanitizer, and attaches the detail only if at least
 * one attribute was written.
 */
package talvator.dars;

import com.galdetix.android.cot.i;
import com.galdetix.android.maps.ar;
import com.galdetix.coremap.cot.event.CotDetail;
import com.galdetix.coremap.cot.event.CotEvent;

/**
 * Converts between Remote ID detections and CoT XML.
 */
public class RemoteIdCotConverter implements i {

    /**
     * Local "received at" timestamp on the remote ID marker, epoch milliseconds.
     */
    public static final String RX_TIME_KEY = "dars_rx_ms";

    /**
     * Populates marker meta from CoT detail fields and records the local receive time.
     */
    public void a(ar marker, CotEvent event, CotDetail detail) {
        // Stamped on every call with wall-clock milliseconds, before any attribute is read, so
        // even a detail with no attributes refreshes the receive time.
        marker.setMetaLong(RX_TIME_KEY, System.currentTimeMillis());

        // Only null attributes are skipped, so a missing attribute leaves the earlier meta value
        // in place, while an empty string does overwrite it.
        setMetaStringIfPresent(marker, "remoteid_serial", detail.getAttribute("serial"));
        setMetaStringIfPresent(marker, "remoteid_status", detail.getAttribute("status"));
        setMetaStringIfPresent(marker, "remoteid_mac", detail.getAttribute("mac"));
        setMetaStringIfPresent(marker, "remoteid_transport", detail.getAttribute("transport"));
        setMetaStringIfPresent(marker, "remoteid_rssi", detail.getAttribute("rssi"));
        setMetaStringIfPresent(marker, "remoteid_ua_type", detail.getAttribute("ua_type"));
        setMetaStringIfPresent(marker, "remoteid_operator_id", detail.getAttribute("operator_id"));
        setMetaStringIfPresent(marker, "remoteid_source", detail.getAttribute("source"));
        setMetaStringIfPresent(marker, "remoteid_base_name", detail.getAttribute("base_name"));

        String serial = detail.getAttribute("serial");
        // The serial is passed even when it is null; the label step runs regardless of whether the
        // callsign below is rebuilt.
        LabelCotSync.applyLabelFromDetail(serial, detail);

        String baseName = detail.getAttribute("base_name");
        // Both serial and base_name must be present; otherwise the marker keeps its existing
        // callsign meta and title.
        if (serial != null && baseName != null) {
            String callsign = CallsignFormatter.formatCallsign(serial, baseName);
            marker.setMetaString("callsign", callsign);
            marker.setTitle(callsign);
        }

        // Numeric attributes are parsed to doubles, for example "12.5" becomes 12.5. Unparseable
        // text or "NaN" is dropped, keeping any older value.
        setMetaDoubleIfNumeric(marker, "remoteid_altitude_agl", detail.getAttribute("altitude_agl"));
        setMetaDoubleIfNumeric(marker, "remoteid_altitude_geo", detail.getAttribute("altitude_geodetic"));
        setMetaDoubleIfNumeric(marker, "remoteid_direction", detail.getAttribute("direction"));
        setMetaDoubleIfNumeric(marker, "remoteid_speed", detail.getAttribute("speed_horizontal"));
    }

    private void setMetaStringIfPresent(ar marker, String key, String value) {
        if (value != null) {
            marker.setMetaString(key, value);
        }
    }

    /**
     * Java's parseDouble accepts forms such as "Infinity", so an infinite value can be stored;
     * only NaN and malformed text are rejected.
     */
    private static void setMetaDoubleIfNumeric(ar marker, String key, String value) {
        if (value == null) return;
        try {
            double d = Double.parseDouble(value);
            if (!Double.isNaN(d)) marker.setMetaDouble(key, d);
        } catch (NumberFormatException ignored) {
        }
    }

    /**
     * Builds the "remoteid" CoT detail from marker meta and adds it when any attribute was set.
     */
    public void a(ar marker, CotDetail cotDetail) {
        // A new child is built on every call, so nothing from an earlier export carries over into
        // this one.
        CotDetail remoteIdDetail = new CotDetail("remoteid");
        boolean hasAttrs = false;

        // Each string attribute is written only when its meta value is non-empty and stays
        // non-empty after sanitizing; the boolean result feeds hasAttrs.
        if (setSanitizedAttribute(remoteIdDetail, "serial",
                marker.getMetaString("remoteid_serial", null))) hasAttrs = true;
        if (setSanitizedAttribute(remoteIdDetail, "status",
                marker.getMetaString("remoteid_status", null))) hasAttrs = true;
        if (setSanitizedAttribute(remoteIdDetail, "mac",
                marker.getMetaString("remoteid_mac", null))) hasAttrs = true;
        if (setSanitizedAttribute(remoteIdDetail, "transport",
                marker.getMetaString("remoteid_transport", null))) hasAttrs = true;
        if (setSanitizedAttribute(remoteIdDetail, "rssi",
                marker.getMetaString("remoteid_rssi", null))) hasAttrs = true;
        if (setSanitizedAttribute(remoteIdDetail, "ua_type",
                marker.getMetaString("remoteid_ua_type", null))) hasAttrs = true;
        if (setSanitizedAttribute(remoteIdDetail, "operator_id",
                marker.getMetaString("remoteid_operator_id", null))) hasAttrs = true;

        // NaN is the "absent" default, so only a stored double is exported. String.valueOf renders
        // 120 as "120.0".
        double altAgl = marker.getMetaDouble("remoteid_altitude_agl", Double.NaN);
        if (!Double.isNaN(altAgl)) {
            remoteIdDetail.setAttribute("altitude_agl", String.valueOf(altAgl));
            hasAttrs = true;
        }

        double speed = marker.getMetaDouble("remoteid_speed", Double.NaN);
        if (!Double.isNaN(speed)) {
            // The meta read from "speed_horizontal" on input is written back under the same name.
            remoteIdDetail.setAttribute("speed_horizontal", String.valueOf(speed));
            hasAttrs = true;
        }

        if (setSanitizedAttribute(remoteIdDetail, "base_name",
                marker.getMetaString("remoteid_base_name", null))) hasAttrs = true;

        // CotSanitizer.addTeamLabel gets the raw meta serial and the detail after "serial" was
        // already set above. Its result does not affect hasAttrs.
        String serial = marker.getMetaString("remoteid_serial", null);
        if (serial != null) {
            CotSanitizer.addTeamLabel(remoteIdDetail, serial);
        }

        // When the marker carries no Remote ID meta, no empty "remoteid" child is added to the
        // outgoing detail.
        if (hasAttrs) {
            cotDetail.addChild(remoteIdDetail);
        }
    }

    /**
     * Returns true only when the attribute was actually set. Null, empty, and sanitized-to-null or
     * sanitized-to-empty values are rejected.
     */
    private static boolean setSanitizedAttribute(CotDetail detail, String attrName, String value) {
        if (value == null || value.isEmpty()) {
            return false;
        }
        String sanitized = CotSanitizer.sanitize(value);
        if (sanitized == null || sanitized.isEmpty()) {
            return false;
        }
        detail.setAttribute(attrName, sanitized);
        return true;
    }
}

/*
 * Static helpers for what goes onto the map and the CoT network: cleaning of free text and
 * identifiers, the names and affiliation of a detected aircraft, removal of map copies by UID,
 * and the CoT events for a drone (uid drone-<address>, the affiliation's full CoT type) and its
 * pilot (uid operator-<address>, the generic type). Both events carry a contact callsign and a
 * <remoteid> detail with the attributes RemoteIdCotConverter reads back, the serial's team label
 * included. A null event means there is nothing to send.
 */
package talvator.dars;

import com.galdetix.android.maps.MapView;
import com.galdetix.android.maps.ak;
import com.galdetix.android.maps.am;
import com.galdetix.coremap.cot.event.CotDetail;
import com.galdetix.coremap.cot.event.CotEvent;
import com.galdetix.coremap.log.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** Cleaning, naming and CoT building for detected aircraft. */
public final class CotSanitizer {

    private static final String TAG = "DroneID.CotSanitizer";
    /** Drone and pilot events go stale 30 s after sending. */
    private static final long STALE_MS = 30_000L;

    private CotSanitizer() {
    }

    // ── Text and identifiers ─────────────────────────────────────

    /** Text without control characters, trimmed; null when nothing is left. */
    public static String sanitize(String value) {
        if (value == null) return null;
        String clean = value.replaceAll("\\p{Cntrl}", "").trim();
        return clean.isEmpty() ? null : clean;
    }

    /** An identifier reduced to printable ASCII, trimmed; null when nothing is left. */
    public static String sanitizeId(String value) {
        if (value == null) return null;
        String clean = value.replaceAll("[^\\x20-\\x7E]", "").trim();
        return clean.isEmpty() ? null : clean;
    }

    public static String cleanSerial(String serial) {
        return sanitizeId(serial);
    }

    public static String normalize(String serial) {
        return sanitizeId(serial);
    }

    /** Adds the serial's team label (label, label_color, label_ts) to a remoteid detail. */
    public static void addTeamLabel(CotDetail detail, String serial) {
        CallsignFormatter.TeamLabel team = CallsignFormatter.getTeamLabel(serial);
        if (detail == null || team == null) return;
        detail.setAttribute("label", team.label);
        detail.setAttribute("label_color", String.valueOf(team.color));
        detail.setAttribute("label_ts", String.valueOf(team.timestamp));
    }

    public static void sanitize(CotDetail detail, String serial) {
        addTeamLabel(detail, serial);
    }

    // ── Names and affiliation ────────────────────────────────────

    private static String fallbackName(AircraftObject aircraft) {
        String serial = sanitizeId(aircraft.getIdentityString());
        return serial != null ? serial
                : "Drone-" + Long.toHexString(aircraft.getAddress()).toUpperCase(Locale.US);
    }

    /** The name before any team label: the FAA name, else the serial, else Drone-<hex address>. */
    private static String baseName(AircraftObject aircraft) {
        FaaRegistryData faa = aircraft.getFaaRecord();
        String name = faa != null ? sanitize(faa.getDisplayName()) : null;
        return name != null ? name : fallbackName(aircraft);
    }

    /** The display name, prefixed with the serial's team label. */
    public static String displayName(AircraftObject aircraft) {
        return CallsignFormatter.prefix(sanitizeId(aircraft.getIdentityString()), baseName(aircraft));
    }

    public static String displayNameOf(AircraftObject aircraft) {
        return displayName(aircraft);
    }

    /** The serial (or Drone-<hex address>), prefixed with the serial's team label. */
    public static String callsignOf(AircraftObject aircraft) {
        return CallsignFormatter.prefix(sanitizeId(aircraft.getIdentityString()), fallbackName(aircraft));
    }

    /** The stored affiliation of the serial, through the plug-in context. */
    public static Affiliation resolveAffiliation(String serial) {
        return AffiliationResolver.resolve(PluginBootstrap.context(), serial);
    }

    // ── Map copies ───────────────────────────────────────────────

    /** Removes every item with this UID anywhere on the map. */
    public static void removeMarkerByUid(final String uid) {
        MapView mapView = MapView.getMapView();
        if (uid == null || mapView == null) return;
        final List<am> found = new ArrayList<>();
        try {
            mapView.getRootGroup().a(new ak.a() {
                @Override public boolean a(am item) {
                    if (uid.equals(item.getUID())) found.add(item);
                    return false;
                }
            });
        } catch (Exception e) {
            Log.w(TAG, "uid sweep failed: " + e.getMessage());
        }
        for (am item : found) {
            try { item.removeFromGroup(); } catch (Exception ignored) { }
        }
    }

    public static void forget(String uid) {
        removeMarkerByUid(uid);
    }

    // ── CoT events ───────────────────────────────────────────────

    /** The drone's CoT event, or null without a position. */
    public static CotEvent buildDroneEvent(AircraftObject aircraft) {
        if (aircraft == null) return null;
        Location2 status = aircraft.getLocation();
        if (status == null || status.getLatitude() == 0.0 || status.getLongitude() == 0.0) return null;
        String serial = sanitizeId(aircraft.getIdentityString());
        Affiliation affiliation = serial != null ? resolveAffiliation(serial) : Affiliation.UNKNOWN;

        StringBuilder rid = new StringBuilder("<remoteid");
        attr(rid, "serial", serial);
        attr(rid, "status", status.getStatusValue() != null ? status.getStatusValue().toString() : null);
        attr(rid, "mac", Long.toHexString(aircraft.getAddress()).toUpperCase(Locale.US));
        DurationRecord rec = aircraft.getConnection();
        if (rec != null) {
            attr(rid, "transport", rec.transport);
            attr(rid, "rssi", String.valueOf(rec.rssi));
        }
        BasicIdMessage basic = aircraft.getIdentifier() != null ? aircraft.getIdentifier() : aircraft.getIdentifier1();
        if (basic != null && basic.getUaType() != null) attr(rid, "ua_type", basic.getUaType().toString());
        if (aircraft.getOperatorId() != null) {
            attr(rid, "operator_id", sanitizeId(aircraft.getOperatorId().getPayloadText()));
        }
        if (status.getAltitudeAgl() > -900) attr(rid, "altitude_agl", String.valueOf(status.getAltitudeAgl()));
        if (status.getAltitude() > -900) attr(rid, "altitude_geodetic", String.valueOf(status.getAltitude()));
        double heading = status.getHeading();
        boolean track = heading >= 0.0 && heading <= 360.0;
        if (track) attr(rid, "direction", String.valueOf(heading));
        attr(rid, "speed_horizontal", String.valueOf(status.getSpeed()));
        attr(rid, "base_name", baseName(aircraft));
        rid.append("/>");
        if (track) {
            rid.append("<track course=\"").append(heading).append("\" speed=\"")
                    .append(Math.max(0.0, status.getSpeed())).append("\"/>");
        }
        return event("drone-" + aircraft.getAddress(), affiliation.fullCotType,
                status.getLatitude(), status.getLongitude(), status.getAltitude(),
                displayName(aircraft), rid.toString(), serial);
    }

    /** The pilot's CoT event, or null without an operator position. */
    public static CotEvent buildPilotEvent(AircraftObject aircraft) {
        if (aircraft == null) return null;
        OperatorLocation op = aircraft.getSystem();
        if (op == null || op.getLatitude() == 0.0 || op.getLongitude() == 0.0) return null;
        String serial = sanitizeId(aircraft.getIdentityString());
        Affiliation affiliation = serial != null ? resolveAffiliation(serial) : Affiliation.UNKNOWN;

        StringBuilder rid = new StringBuilder("<remoteid");
        attr(rid, "serial", serial);
        if (aircraft.getOperatorId() != null) {
            attr(rid, "operator_id", sanitizeId(aircraft.getOperatorId().getPayloadText()));
        }
        rid.append("/>");
        return event("operator-" + aircraft.getAddress(), affiliation.genericCotType,
                op.getLatitude(), op.getLongitude(), Double.NaN,
                callsignOf(aircraft), rid.toString(), serial);
    }

    private static CotEvent event(String uid, String type, double lat, double lon, double hae,
            String callsign, String details, String serial) {
        try {
            DateFormat time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            time.setTimeZone(TimeZone.getTimeZone("UTC"));
            long now = System.currentTimeMillis();
            String haeText = (!Double.isNaN(hae) && hae > -900) ? String.valueOf(hae) : "9999999";
            String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"
                    + "<event version=\"2.0\" uid=\"" + escapeXml(uid) + "\" type=\"" + type + "\""
                    + " time=\"" + time.format(new Date(now)) + "\" start=\"" + time.format(new Date(now)) + "\""
                    + " stale=\"" + time.format(new Date(now + STALE_MS)) + "\" how=\"m-g\">"
                    + "<point lat=\"" + lat + "\" lon=\"" + lon + "\" hae=\"" + haeText
                    + "\" ce=\"9999999\" le=\"9999999\"/>"
                    + "<detail><contact callsign=\"" + escapeXml(callsign) + "\"/>" + details + "</detail></event>";
            CotEvent event = CotEvent.parse(xml);
            if (event == null || !event.isValid()) return null;
            CotDetail remoteId = event.getDetail() == null ? null
                    : event.getDetail().getFirstChildByName(0, "remoteid");
            if (serial != null) addTeamLabel(remoteId, serial);
            return event;
        } catch (Exception e) {
            Log.w(TAG, "CoT build failed for " + uid + ": " + e.getMessage());
            return null;
        }
    }

    private static void attr(StringBuilder out, String name, String value) {
        String clean = sanitize(value);
        if (clean == null) return;
        out.append(' ').append(name).append("=\"").append(escapeXml(clean)).append('"');
    }

    private static String escapeXml(String value) {
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }
}

/*
 * Turns a drone position into a one-line alert, giving bearing, range and optional altitude from
 * this device, and sends it as a chat event written as XML text. droneAlert works out the geometry
 * and formats the text, then calls sendGeoChatAlert. That method reads the self marker for the
 * sender's identity and position, stamps the start and stale times with formatTimestamp, and
 * passes the free text through escapeXml. It then parses the result into a CotEvent before
 * dispatching it. No state is kept between calls, and each send gets a fresh message UUID.
 */
package talvator.dars;

import com.galdetix.android.cot.CotMapComponent;
import com.galdetix.android.maps.MapView;
import com.galdetix.coremap.cot.event.CotEvent;
import com.galdetix.coremap.log.Log;
import com.galdetix.coremap.maps.coords.GeoCalculations;
import com.galdetix.coremap.maps.coords.GeoPoint;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Sends a team-visible <b>GeoChat</b> alert when a drone of interest is
 * reported, with the drone's position expressed as a <b>bearing and range from
 * this device</b>.
 *
 * <p>The alert is sent as a GeoChat line message: a {@code b-t-f} event to the
 * <b>All Chat Rooms</b> room. All entry points catch their exceptions and only
 * log them.</p>
 */
public final class TeamAlertNotifier {

    private static final String logTag = "DroneID.TeamAlert";

    private TeamAlertNotifier() {
    }

    /**
     * Builds and sends a compact alert describing the target in terms of
     * bearing/range (and altitude, when valid) from this device.
     *
     * @param headline  leading alert text
     * @param name      the drone's display name
     * @param targetLat the drone's latitude
     * @param targetLng the drone's longitude
     * @param targetAlt the drone's altitude in metres
     */
    public static void droneAlert(String headline, String name, double targetLat, double targetLng, double targetAlt) {
        try {
            // Any failure here, such as a null map view or self marker, falls into the catch
            // below, so the alert is only logged and never sent.
            MapView mapView = MapView.getMapView();

            GeoPoint self = mapView.getSelfMarker().getPoint();

            GeoPoint target = new GeoPoint(targetLat, targetLng);

            double brg = GeoCalculations.bearingTo(self, target);
            // A negative bearing is shifted into the 0–360 range, so -30 becomes 330 and the text
            // always shows a compass bearing.
            if (brg < 0) {
                brg += 360;
            }
            double distM = GeoCalculations.distanceTo(self, target);

            // Below 1000 m the range is shown in whole metres, otherwise in kilometres to one
            // decimal: 950 gives "950 m" and 1234 gives "1.2 km".
            String rng = distM < 1000
                    ? String.format(Locale.US, "%.0f m", distM)
                    : String.format(Locale.US, "%.1f km", distM / 1000.0);

            // The bearing is rounded and zero-padded to three digits, so 7.4 prints as 007, giving
            // text such as "headline name — brg 045° rng 1.2 km".
            StringBuilder sb = new StringBuilder()
                    .append(headline).append(' ').append(name)
                    .append(" — brg ").append(String.format(Locale.US, "%03.0f", brg))
                    .append('°')
                    .append(" rng ").append(rng);

                    // Altitude is appended only when GeoPoint accepts it as valid; otherwise the
                    // text ends at the range.
                    if (GeoPoint.isAltitudeValid(targetAlt)) {
                sb.append(" alt ").append(String.format(Locale.US, "%.0f m", targetAlt));
                    }

            sendGeoChatAlert(sb.toString());
        } catch (Exception e) {
            Log.w(logTag, "droneAlert failed: " + e.getMessage());
        }
    }

    /**
     * CoT timestamp (UTC) for the current time plus {@code offsetMs}.
     */
    private static String formatTimestamp(long offsetMs) {
        // A new formatter is built on every call because SimpleDateFormat is not thread-safe, and
        // the GMT zone makes the literal Z suffix correct.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(System.currentTimeMillis() + offsetMs));
    }

    /**
     * Sends {@code message} as a GeoChat line message to the
     * <b>All Chat Rooms</b> room. The event is parsed to a {@link CotEvent} and
     * handed to both dispatchers of the {@link CotMapComponent}. The event goes
     * stale five minutes after it is sent.
     */
    public static void sendGeoChatAlert(String message) {
        try {
            com.galdetix.android.maps.ar selfMarker = MapView.getMapView().getSelfMarker();
            GeoPoint selfPoint = selfMarker.getPoint();
            String selfUid = selfMarker.getUID();

            // When the self marker has no callsign meta value, the sender name falls back to DARS.
            String callsign =selfMarker.getMetaString("callsign", "DARS");
            // The same fresh UUID goes into both the event uid and the messageId, so every alert
            // carries its own identifiers.
            String msgUid = UUID.randomUUID().toString();
            String time = formatTimestamp(0L);
            // Time and stale come from two separate clock reads, so stale is 300000 ms after time,
            // plus the few milliseconds between the reads.
            String stale = formatTimestamp(5 * 60 * 1000L);

            // A self altitude that GeoPoint rejects as invalid is sent as 0.0.
            String selfHae = GeoPoint.isAltitudeValid(selfPoint.getAltitude())
                    ? String.valueOf(selfPoint.getAltitude()) : "0.0";

            // The XML is built by plain concatenation, so its quoting is exactly as written here;
            // only the callsign and the message text pass through escapeXml.
            String cot =
                    "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"
                    + "<event version=\"2.0\" uid=\"GeoChat." + selfUid + ".All Chat Rooms." + msgUid
                    + "\" type=\"b-t-f\" time=\"" + time + "\" start=\"" + time + "\" stale=\"" + stale
                    + "\" how=\"h-g-i-g-o\">"
                    + "<point lat=\"" + selfPoint.getLatitude() + "\" lon=\"" + selfPoint.getLongitude()
                    + "\" hae=\"" + selfHae + "\" ce=\"9999999\" le=\"9999999\"/>"
                    + "<detail>"
                    + "<__chat parent=\"RootContactGroup\" groupOwner=\"false\" chatroom=\"All Chat Rooms\""
                    + " id=\"All Chat Rooms\" senderCallsign=\"" + escapeXml(callsign)
                    + "\" messageId=\"" + msgUid + "\">"
                    + "<chatgrp uid0=\"" + selfUid + "\" uid1=\"All Chat Rooms\" id=\"All Chat Rooms\"/></__chat>"
                    + "<link uid=\"" + selfUid + "\" type=\"a-f-G-U-C\" relation=\"p-p\"/>"
                    + "<remarks source=\"BAO.F.ATAK." + selfUid + "\" to=\"All Chat Rooms\" time=\"" + time + "\">"
                    + escapeXml(message) + "</remarks>"
                    + "<__serverdestination destinations=\"All Chat Rooms\"/>"
                    + "</detail></event>";

            CotEvent event = CotEvent.parse(cot);
            // A null or invalid parse result is logged and dropped, not dispatched.
            if (event != null && event.isValid()) {
                CotMapComponent.i().a(event);
                CotMapComponent.h().a(event);
                Log.d(logTag, "GeoChat alert sent: " + message);

            } else {
                Log.w(logTag, "GeoChat CoT invalid — not sent");
            }
        } catch (Exception e) {
            Log.w(logTag, "GeoChat send failed: " + e.getMessage());
        }
    }

    /**
     * Minimal XML escaping for the attribute/body values interpolated into a
     * GeoChat CoT message (callsign, message text). Without this, a value
     * containing {@code &}, {@code <}, {@code "}, etc. would make the event
     * unparseable by {@link CotEvent#parse(String)} and the alert would never
     * be sent. Returns an empty string for {@code null}.
     */
    private static String escapeXml(String s) {
        if (s == null) return "";
        // The & character is replaced first so that the entities added by later replacements are
        // not escaped twice; "a<b" becomes "a&lt;b", not "a&amp;lt;b".
        return s.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

}

/*
 * Turns DJI Pilot 2 telemetry into friendly map markers for the aircraft and its remote
 * controller, and decides whether a Remote ID broadcaster is that same aircraft. The two
 * OsdListener callbacks parse JSON into a fresh DroneState on the caller's thread and post it to
 * the main looper. There, publishPilot or publishRemoteController merges it into the per-serial
 * map, moves or creates the marker, and sends CoT at most once a second. purgeStale must be called
 * periodically to drop entries whose telemetry stopped, along with their camera cone and the
 * duplicate-match evidence. shouldHideDuplicate reads pilotAircraft and keeps its own per-address
 * counters, so position matching works only while a Pilot 2 aircraft is tracked.
 */
package talvator.dars;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.galdetix.android.cot.CotMapComponent;
import com.galdetix.android.importexport.e;
import com.galdetix.android.maps.MapView;
import com.galdetix.android.maps.ak;
import com.galdetix.android.maps.am;
import com.galdetix.android.maps.ar;
import com.galdetix.android.maps.bd;
import com.galdetix.coremap.cot.event.CotDetail;
import com.galdetix.coremap.cot.event.CotEvent;
import com.galdetix.coremap.log.Log;
import com.galdetix.coremap.maps.coords.GeoPoint;
import com.galdetix.coremap.maps.time.CoordinatedTime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Shows the aircraft and the remote controller reported by DJI Pilot 2 as friendly markers, sends them as CoT, and
 * recognises Remote ID broadcasts that duplicate the Pilot 2 aircraft.
 */
public class DjiOwnAircraftTracker implements DarsSettingsStore.OsdListener {

    /**
     * Tag shared by every message of this tracker.
     */
    private static final String logTag = "DroneID.DjiOwn";

    /**
     * UID prefix of this tracker's markers.
     */
    public static final String uidPrefix = "dji-";

    /* CoT type of the aircraft marker */

    private static final String pilotCotType = "a-f-A-M-H-Q";

    /**
     * CoT type of the remote controller marker.
     */
    private static final String rcCotType = "a-f-G-U-C";

    /**
     * expireEntries drops an entry whose lastSeenMs is more than this old, e.g. telemetry last
     * received at t = 0 is removed by the first purgeStale after t = 15 s.
     */
    private static final long telemetryTimeoutMs = 15_000L;

    /**
     * Minimum interval between two CoT sends for one marker.
     */
    private static final long throttleMs = 1000;

    /* Only aircraft telemetry this recent is compared with a Remote ID position. */

    private static final long recentWindowMs = 3000;
    /**
     * A broadcaster matches an aircraft when it is at most 20 m away horizontally and, where both
     * altitudes are known, at most 20 m apart vertically; exactly 20 m still matches because the
     * tests use <=.
     */
    private static final double matchDistanceMeters = 20.0;
    private static final double matchAltitudeMeters = 20.0;

    /* Position matches needed before a Remote ID broadcaster is hidden as a duplicate. */

    private static final int matchCountThreshold = 10;

    /**
     * Serial prefix a broadcaster with a serial must carry to be matched by position.
     */
    private static final String djiSerialPrefix = "1581F";

    /**
     * Pilot 2 aircraft by serial.
     */
    private final Map<String, DroneState> pilotAircraft = new HashMap<>();
    /**
     * Remote controllers by serial.
     */
    private final Map<String, DroneState> rcControllers = new HashMap<>();
    /**
     * Every publish runs on the main thread, in the order the callbacks posted it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final MapView mapView;
    private final ak mapGroup;
    /**
     * Read for the enable preference and for the same-device check.
     */
    private final Context context;
    /**
     * Further serials treated as our own aircraft.
     */
    private Set<String> ignoredSerials = new HashSet<>();
    /**
     * Position-match evidence against Remote ID broadcasters, by broadcaster address.
     */
    private final Map<Long, Integer> matchCounts = new HashMap<>();
    /**
     * Time of the last counted match per address; a further match within throttleMs of it leaves
     * the count unchanged.
     */
    private final Map<Long, Long> lastMatchTimes = new HashMap<>();
    /**
     * Addresses that reached matchCountThreshold; they stay hidden until purgeStale finds no Pilot
     * 2 aircraft left.
     */
    private final Set<Long> hiddenAddresses = new HashSet<>();

    public DjiOwnAircraftTracker(MapView mapView, ak mapGroup, Context context) {
        this.mapView = mapView;
        this.mapGroup = mapGroup;
        this.context = context;
    }

    /**
     * Base callsign: the device callsign plus " UAV" when Pilot 2 runs on this device and a callsign is set, else
     * "UAV" plus the last four characters of the serial.
     */
    private String callsignFor(DroneState drone) {
        // When Pilot 2 runs on this device the aircraft takes the device callsign, e.g. "Hawk"
        // gives "Hawk UAV"; a null or empty callsign falls back to "UAV 2345" for a serial ending
        // in 2345.
        if (DarsSettingsStore.isSameDevice(context)) {
            String callsign = mapView.getDeviceCallsign();
            if ((callsign != null) && !callsign.isEmpty()) return callsign + " UAV";
        }
        return "UAV " + shortSerial(drone.serial);
    }

    /* ---- the aircraft ---- */

    private String displayNameFor(DroneState drone) {
        return CallsignFormatter.format(drone.serial, callsignFor(drone));
    }

    private void publishPilot(DroneState state) {
        // A latitude and longitude of exactly 0 is what parseState yields when the fields are
        // missing, so such updates are dropped before any entry or marker exists.
        if (!isEnabled() || ((state.latitude == 0.0) && (state.longitude == 0.0)))
            return;

        // The first state for a serial becomes the stored entry and later states are copied into
        // it, so the stored object, and with it the marker reference, stays the same.
        DroneState drone = pilotAircraft.get(state.serial);
        if (drone == null) {
            pilotAircraft.put(state.serial, state);
            drone = state;
            Log.i(logTag, "Pilot 2 aircraft " + drone.serial + " \u2192 ATAK");
        } else {
            // copyState writes telemetry only; marker and lastPublishMs are saved and restored
            // around it so the map marker and the throttle survive the update.
            ar marker = drone.marker;
            long lastPublish = drone.lastPublishMs;
            copyState(state, drone);
            drone.marker = marker;
            drone.lastPublishMs = lastPublish;
        }
        GeoPoint point = toGeoPoint(drone);
        String uid = uidPrefix + drone.serial;
        String callsign = displayNameFor(drone);

        ar marker = drone.marker;
        // The marker is created once per serial; afterwards only its point moves.
        if (marker == null) {
            marker = new ar(point, uid);
            marker.setType(pilotCotType);
            marker.setMetaString("how", "m-g");
            marker.setAlwaysShowText(true);
            marker.setShowLabel(true);
            marker.setStyle(marker.getStyle() | 0x21);
            mapGroup.d(marker);
            drone.marker = marker;
        } else {
            marker.setPoint(point);
        }

        DroneMapManager.applyIcon(marker, false, Affiliation.FRIENDLY, drone.serial);
        marker.setMetaString("callsign", callsign);
        marker.setTitle(callsign);
        double course = drone.courseDegrees;
        // Negative headings are shifted once into 0..360, e.g. -90 becomes 270.
        marker.setTrack(course < 0.0 ? course + 360.0 : course, drone.horizontalSpeed);

        // The same metadata the Remote ID drone markers carry.
        marker.setMetaString("remoteid_serial", drone.serial);
        marker.setMetaString("remoteid_source", "dji-pilot2");
        // An unknown height above ground is stored as 0 rather than NaN.
        marker.setMetaDouble("remoteid_altitude_agl", Double.isNaN(drone.elevationMeters) ? 0.0 : drone.elevationMeters);
        marker.setMetaDouble("remoteid_speed", drone.horizontalSpeed);
        // Unlike the track, this keeps the raw heading, so -90 stays -90.
        marker.setMetaDouble("remoteid_direction", drone.courseDegrees);

        // The cone is refreshed on every update, before the throttle check, so it follows updates
        // that send no CoT.
        updateFov(drone);

        long now = System.currentTimeMillis();
        // lastPublishMs starts at 0, so the first update always sends; updates at 0, 400 and 1000
        // ms send at 0 and 1000 only.
        if ((now - drone.lastPublishMs) >= throttleMs) {
            drone.lastPublishMs = now;
            sendCot(drone, uid, pilotCotType, callsign, true);
        }
    }

    /* ---- the controller ---- */

    private void publishRemoteController(DroneState state) {
        // No controller marker when Pilot 2 runs on this device; purgeStale also expires
        // controller entries in that case.
        if (!isEnabled() || DarsSettingsStore.isSameDevice(context) || ((state.latitude == 0.0) && (state.longitude == 0.0)))
            return;

        DroneState controller = rcControllers.get(state.serial);
        if (controller == null) {
            rcControllers.put(state.serial, state);
            controller = state;
        } else {
            ar marker = controller.marker;
            long lastPublish = controller.lastPublishMs;
            copyState(state, controller);
            controller.marker = marker;
            controller.lastPublishMs = lastPublish;
        }
        // The controller point is always two-dimensional, unlike toGeoPoint, which adds the height
        // when it is known.
        GeoPoint point = new GeoPoint(controller.latitude, controller.longitude);
        // The "rc-" part keeps the controller UID apart from the aircraft UID even if both report
        // the same serial.
        String uid = uidPrefix + "rc-" + controller.serial;
        String callsign = CallsignFormatter.format(controller.serial, "Pilot 2 RC " + shortSerial(controller.serial));

        ar marker = controller.marker;
        if (marker == null) {
            marker = new ar(point, uid);
            marker.setType(rcCotType);
            marker.setMetaString("how", "m-g");
            marker.setAlwaysShowText(true);
            marker.setShowLabel(true);
            mapGroup.d(marker);
            controller.marker = marker;
        } else {
            marker.setPoint(point);
        }
        marker.setMetaString("callsign", callsign);
        marker.setTitle(callsign);
        marker.setMetaString("remoteid_serial", controller.serial);

        // Same one-second throttle as the aircraft, kept separately for each controller.
        long now = System.currentTimeMillis();
        if ((now - controller.lastPublishMs) >= throttleMs) {
            controller.lastPublishMs = now;
            sendCot(controller, uid, rcCotType, callsign, false);
        }
    }

    /**
     * Copies every telemetry field but leaves marker and lastPublishMs untouched, which both
     * publish methods rely on.
     */
    private static void copyState(DroneState source, DroneState dest) {
        dest.serial = source.serial;
        dest.gatewaySn = source.gatewaySn;
        dest.latitude = source.latitude;
        dest.longitude = source.longitude;
        dest.heightMeters = source.heightMeters;
        dest.elevationMeters = source.elevationMeters;
        dest.courseDegrees = source.courseDegrees;
        dest.horizontalSpeed = source.horizontalSpeed;
        dest.verticalSpeed = source.verticalSpeed;
        dest.gimbalYaw = source.gimbalYaw;
        dest.gimbalPitch = source.gimbalPitch;
        dest.zoomFactor = source.zoomFactor;
        dest.batteryPercent = source.batteryPercent;
        dest.lastSeenMs = source.lastSeenMs;
    }

    /* ---- CoT ---- */

    private void sendCot(DroneState state, String uid, String type, String callsign, boolean isDrone) {
        try {
            GeoPoint point = toGeoPoint(state);
            // A throwaway marker carries the time fields used to build the event, so the displayed
            // marker never receives them.
            ar marker = new ar(point, uid);
            marker.setType(type);
            marker.setMetaString("callsign", callsign);
            marker.setMetaString("how", "m-g");
            CoordinatedTime time = new CoordinatedTime();
            marker.setMetaLong("time", time.getMilliseconds());
            marker.setMetaLong("start", time.getMilliseconds());
            // Stale 30 s after sending, which is twice telemetryTimeoutMs.
            marker.setMetaLong("stale", time.getMilliseconds() + 30_000L);

            CotEvent event = e.a(marker);
            // A null event ends the send without any log entry.
            if (event == null) return;

            CotDetail detail = event.getDetail();
            // Only the aircraft gets the remoteid, usericon, track and sensor details; the
            // controller event goes out with whatever detail the conversion produced.
            if (detail != null && isDrone) {
                // The aircraft carries a <remoteid> detail like a Remote ID broadcaster.
                CotDetail remoteId = new CotDetail("remoteid");
                remoteId.setAttribute("serial", state.serial);
                remoteId.setAttribute("source", "dji-pilot2");
                remoteId.setAttribute("base_name", callsignFor(state));
                CotSanitizer.sanitize(remoteId, state.serial);
                // E.g. battery 80 gives "Pilot 2 · battery 80%"; an unknown battery (-1) gives
                // "Pilot 2".
                remoteId.setAttribute("status", state.batteryPercent >= 0 ? "Pilot 2 · battery " + state.batteryPercent + "%" : "Pilot 2");
                remoteId.setAttribute("altitude_agl", formatDecimal(Double.isNaN(state.elevationMeters) ? 0.0 : state.elevationMeters));
                // Geodetic altitude is left out when the height is unknown, rather than sent as
                // NaN.
                if (!Double.isNaN(state.heightMeters))
                    remoteId.setAttribute("altitude_geodetic", formatDecimal(state.heightMeters));
                remoteId.setAttribute("speed_horizontal", formatDecimal(state.horizontalSpeed));
                remoteId.setAttribute("speed_vertical", formatDecimal(state.verticalSpeed));
                remoteId.setAttribute("direction", formatDecimal(state.courseDegrees));
                detail.addChild(remoteId);

                CallsignFormatter.TeamLabel team = CallsignFormatter.lookupTeamLabel(state.serial);
                CotDetail usericon = new CotDetail("usericon");
                // Icon index 0 is used when no team label is found for the serial.
                usericon.setAttribute("iconsetpath", DroneIconset.iconKey(false, Affiliation.FRIENDLY, (team != null ? team.iconIndex : 0)));
                detail.addChild(usericon);
                CotDetail track = new CotDetail("track");
                double course = state.courseDegrees;
                if (course < 0.0) course += 360.0;
                track.setAttribute("course", formatDecimal(course));
                track.setAttribute("speed", formatDecimal(state.horizontalSpeed));
                detail.addChild(track);
                // The sensor detail needs a known gimbal yaw, so its azimuth always follows the
                // gimbal, not the course.
                if (!Double.isNaN(state.gimbalYaw)) {
                    CotDetail sensor = new CotDetail("sensor");
                    sensor.setAttribute("azimuth", String.valueOf(azimuthDegrees(state)));
                    sensor.setAttribute("fov", String.valueOf(fovDegrees(state)));
                    sensor.setAttribute("range", String.valueOf(rangeMeters(state)));
                    detail.addChild(sensor);
                }
            }

            CotMapComponent.h().a(event);
        } catch (Exception e) {
            // Any failure, including one while building details, is logged and dropped so the
            // publish that called it still completes.
            Log.w(logTag, "own-aircraft CoT failed: " + e.getMessage());
        }
    }

    /* ---- housekeeping ---- */

    private boolean isEnabled() {
        // Defaults to on. It is read on every publish and purge, so switching it off stops updates
        // at once and the next purgeStale removes the markers.
        return PluginPrefs.getBooleanPref(context, "dji_own_to_atak", true);
    }

    private void expireEntries(Map<String, DroneState> bySerial, boolean localEnabled, long now) {
        // Keys are collected first and removed afterwards, because removing from the map inside
        // the entrySet loop would throw ConcurrentModificationException.
        ArrayList<String> expired = new ArrayList<>();
        for (Map.Entry<String, DroneState> entry : bySerial.entrySet()) {
            // Preference off means our own aircraft must leave now.
            if (!localEnabled || ((now - entry.getValue().lastSeenMs) > telemetryTimeoutMs))
                expired.add(entry.getKey());
        }
        for (String serial : expired) {
            // An entry that never got a marker is only dropped from the map, with no further
            // cleanup.
            DroneState state = bySerial.remove(serial);
            if ((state != null) && (state.marker != null)) {
                // Take the cone down with its marker.
                removeCone(state.marker);
                // A failed removal is swallowed so the remaining expired entries are still
                // processed.
                try {
                    mapGroup.g(state.marker);
                } catch (Exception ignored) {
                }
                CotSanitizer.forget(state.marker.getUID());
                Log.i(logTag, "Pilot 2 telemetry lost: " + state.marker.getUID());
            }
        }
    }

    /* ---- shared helpers ---- */

    private static String formatDecimal(double value) {
        // Locale.US fixes the decimal point, e.g. 12.345 becomes "12.3" even where the default
        // locale writes a comma.
        return String.format(Locale.US, "%.1f", value);
    }

    /**
     * Where the gimbal is pointing, as a bearing from 0 to 360 degrees; the aircraft's course when the gimbal yaw is
     * unknown.
     */
    private static int azimuthDegrees(DroneState state) {
        double yaw = Double.isNaN(state.gimbalYaw) ? state.courseDegrees : state.gimbalYaw;
        // Java % keeps the sign, so -30 stays -30 and is then shifted to 330, while 725 becomes 5.
        yaw %= 360.0;
        if (yaw < 0.0) yaw += 360.0;
        return (int) Math.round(yaw);
    }

    /**
     * How far out the cone reaches. With the gimbal pitched down more than five degrees and the aircraft more than two
     * metres above the ground, the distance to where the camera points, held between 30 and 3000 metres; otherwise
     * 1000 metres.
     */
    private static int rangeMeters(DroneState state) {
        double heightAgl = Double.isNaN(state.elevationMeters) ? 0.0 : state.elevationMeters;
        if (!Double.isNaN(state.gimbalPitch) && (state.gimbalPitch < -5.0) && (heightAgl > 2.0)) {
            // Horizontal distance to where the camera line meets level ground: 100 m up at -45°
            // gives 100, at -10° about 567, and near -90° it drops below 30 and is raised to 30.
            double slantMeters = heightAgl / Math.tan(Math.toRadians(-state.gimbalPitch));
            return (int) Math.max(30, Math.min(3000, slantMeters));
        }
        return 1000;
    }

    /**
     * Horizontal field of view for the current zoom, from 75 degrees unzoomed; at least 2 degrees.
     */
    private static int fovDegrees(DroneState state) {
        // Half of 75° is 37.5°, and dividing its tangent by the zoom narrows the view: zoom 1
        // gives 75, zoom 2 gives 42, and very high zoom stops at the 2° floor.
        double horizontal = 2.0 * Math.atan(Math.tan(Math.toRadians(37.5)) / state.zoomFactor);
        return (int) Math.max(2, Math.round(Math.toDegrees(horizontal)));
    }

    /**
     * A missing latitude or longitude becomes 0, which both publish methods treat as no fix;
     * missing heights stay NaN.
     */
    private static DroneState parseState(String serial, JSONObject osd) {
        DroneState state = new DroneState();
        state.serial = serial;
        state.latitude = osd.optDouble("latitude", 0);
        state.longitude = osd.optDouble("longitude", 0);
        state.heightMeters = osd.optDouble("height", Double.NaN);
        // Height above the ground.
        state.elevationMeters = osd.optDouble("elevation", Double.NaN);
        state.courseDegrees = osd.optDouble("attitude_head", 0);
        state.horizontalSpeed = osd.optDouble("horizontal_speed", 0);
        state.verticalSpeed = osd.optDouble("vertical_speed", 0);
        // Receipt time, not a telemetry timestamp; both expiry and the duplicate-match window use
        // it.
        state.lastSeenMs = System.currentTimeMillis();
        return state;
    }

    private static GeoPoint toGeoPoint(DroneState state) {
        // The height is included only when known, so a missing height gives a point without
        // altitude rather than one at NaN.
        return Double.isNaN(state.heightMeters) ? new GeoPoint(state.latitude, state.longitude) : new GeoPoint(state.latitude, state.longitude, state.heightMeters);
    }

    private static String shortSerial(String serial) {
        // E.g. "ABC12345" gives "2345", four characters or fewer come back whole, and null gives
        // "null".
        return (serial != null) && (serial.length() > 4) ? serial.substring(serial.length() - 4) : String.valueOf(serial);
    }

    /**
     * Take down the camera cone of one of our own markers, if it has one; a failed removal is
     * swallowed.
     */
    private void removeCone(ar marker) {
        am cone = mapView.a(marker.getUID() + "-fov");
        if (cone != null) {
            try {
                cone.removeFromGroup();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Create or refresh the camera cone of one of our own markers.
     */
    private void updateFov(DroneState drone) {
        // No gimbal yaw means no cone, and any existing cone is left as it was.
        if (Double.isNaN(drone.gimbalYaw)) return;
        try {
            // Needs drone.marker, which publishPilot sets before calling; removeCone looks up the
            // same "-fov" suffix, so the two must agree or cones outlive their markers.
            String fovUid = drone.marker.getUID() + "-fov";
            Object existing = mapView.a(fovUid);
            if (existing instanceof bd) {
                ((bd) existing).a(azimuthDegrees(drone), fovDegrees(drone), rangeMeters(drone));
                return;
            }
            bd cone = atak.core.az.a(drone.marker, azimuthDegrees(drone), fovDegrees(drone), rangeMeters(drone), new float[]{0.13f, 0.59f, 0.95f, 0.35f}, true);
            if (cone != null) cone.a(0.35f);
        } catch (Throwable e) {
            // Throwable is caught so a cone failure never keeps publishPilot from reaching the CoT
            // send.
            Log.w(logTag, "FOV update failed: " + e.getMessage());
        }
    }

    /* ---- DarsSettingsStore.OsdListener ---- */

    /**
     * Controller telemetry: a marker at the remote controller.
     */
    @Override
    public void onDeviceOsd(String serial, JSONObject osd) {
        // Parsing happens on the caller's thread; only the publish is posted, each time with its
        // own DroneState.
        DroneState state = parseState(serial, osd);
        handler.post(() -> publishRemoteController(state));
    }

    @Override
    public void onGatewayOsd(String serial, String gatewaySn, JSONObject osd) {
        DroneState state = parseState(serial, osd);
        state.gatewaySn = gatewaySn;
        JSONObject battery = osd.optJSONObject("battery");
        // A missing battery object or field leaves -1, which is later read as unknown.
        state.batteryPercent = (battery != null) ? battery.optInt("capacity_percent", -1) : -1;
        // The first nested object that reports a gimbal yaw supplies the
        // gimbal attitude and the zoom.
        for (Iterator<String> mounts = osd.keys(); mounts.hasNext(); ) {
            // When several nested objects carry gimbal_yaw, the one reached first in key iteration
            // order wins.
            JSONObject mount = osd.optJSONObject(mounts.next());
            if ((mount != null) && mount.has("gimbal_yaw")) {
                state.gimbalYaw = mount.optDouble("gimbal_yaw", Double.NaN);
                state.gimbalPitch = mount.optDouble("gimbal_pitch", Double.NaN);
                // A missing zoom or one below 1 becomes 1, which keeps fovDegrees at most 75° and
                // its divisor away from zero.
                state.zoomFactor = Math.max(1.0, mount.optDouble("zoom_factor", 1.0));
                break;
            }
        }
        handler.post(() -> publishPilot(state));
    }

    public void shutdown() {
        // Pending publishes are dropped first so none can recreate a marker after the maps are
        // cleared.
        handler.removeCallbacksAndMessages(null);
        for (DroneState state : pilotAircraft.values()) if (state.marker != null) {
            // Take the cone down with its marker, as expiry does.
            removeCone(state.marker);
            mapGroup.g(state.marker);
        }
        for (DroneState state : rcControllers.values()) if (state.marker != null)
            mapGroup.g(state.marker);
        pilotAircraft.clear();
        rcControllers.clear();
    }

    public boolean shouldHideDuplicate(AircraftObject aircraft) {
        if (aircraft == null) return false;
        // Broadcaster address, the key of the position-match bookkeeping.
        long address = aircraft.getAddress();
        String serial = CotSanitizer.normalize(aircraft.getIdentityString());

        // A serial already known as our own.
        if (isPilotSerial(serial)) return true;

        // Nothing to match against without a Pilot 2 aircraft.
        if (pilotAircraft.isEmpty()) return false;

        // Once matched, a broadcaster stays hidden.
        if (hiddenAddresses.contains(address)) return true;

        // A broadcaster with a serial of another kind is another aircraft.
        if ((serial != null) && !serial.toUpperCase(Locale.US).startsWith(djiSerialPrefix))
            return false;

        // A broadcaster without a position, or at exactly 0,0, cannot be matched and keeps its
        // count unchanged.
        Location2 where = aircraft.getLocation();
        if ((where == null) || ((where.getLatitude() == 0.0) && (where.getLongitude() == 0.0)))
            return false;
        long now = System.currentTimeMillis();
        for (DroneState drone : pilotAircraft.values()) {
            // Aircraft not heard from in the last 3 s are skipped, so positions are compared only
            // against fresh telemetry.
            if ((now - drone.lastSeenMs) > recentWindowMs) continue;
            double metersApart = new GeoPoint(drone.latitude, drone.longitude).distanceTo(new GeoPoint(where.getLatitude(), where.getLongitude()));
            // Altitudes are compared only when both are known.
            double broadcasterAltitude = where.getAltitude();
            // The altitude test passes when the aircraft height is unknown, when the broadcaster
            // altitude is below -900, or when the two are within 20 m, e.g. 120 vs 135 passes and
            // 120 vs 145 fails.
            boolean altitudeClose = Double.isNaN(drone.heightMeters) || (broadcasterAltitude < -900.0) || (Math.abs(broadcasterAltitude - drone.heightMeters) <= matchAltitudeMeters);
            if (metersApart <= matchDistanceMeters && altitudeClose) {
                // Count at most one match per throttle interval, so the count
                // measures time observed, not how often the broadcaster is seen.
                long lastCountedAt = lastMatchTimes.containsKey(address) ? lastMatchTimes.get(address) : 0;
                int count = matchCounts.containsKey(address) ? matchCounts.get(address) : 0;
                // A broadcaster seen every 200 ms while matching counts 1 at t = 0, 2 at t = 1 s,
                // and so on to 10 at t = 9 s, when it is hidden.
                if ((lastCountedAt == 0) || ((now - lastCountedAt) >= throttleMs)) {
                    count++;
                    matchCounts.put(address, count);
                    lastMatchTimes.put(address, now);
                }
                if (count >= matchCountThreshold) {
                    hiddenAddresses.add(address);
                    Log.i(logTag, "Remote ID " + ((serial != null) ? serial : Long.toHexString(address)) + " matched to the Pilot 2 aircraft by position \u2014 hiding the duplicate");
                    return true;
                }
                // Only the first matching aircraft is counted; a broadcaster near it but below the
                // threshold stays visible.
                return false;
            }
        }
        // With no fresh aircraft nearby the count starts over, so the ten matches must come
        // without a break.
        matchCounts.remove(address);
        return false;
    }

    public boolean isPilotSerial(String serial) {
        if (serial == null) return false;
        // Only the input is trimmed; stored serials are compared as they are, ignoring case.
        String normalized = serial.trim().toUpperCase(Locale.US);
        for (String known : pilotAircraft.keySet()) {
            if (known.toUpperCase(Locale.US).equals(normalized)) return true;
        }
        for (String ignored : ignoredSerials) {
            if (ignored.toUpperCase(Locale.US).equals(normalized)) return true;
        }
        return false;
    }

    /**
     * Set the further serials to treat as our own aircraft.
     */
    public void setIgnoredSerials(Set<String> serials) {
        // The set is kept by reference, so later changes by the caller take effect. It must not be
        // null, because isPilotSerial iterates it.
        this.ignoredSerials = serials;
    }

    public void purgeStale() {
        final boolean localEnabled = isEnabled();
        long now = System.currentTimeMillis();
        expireEntries(pilotAircraft, localEnabled, now);
        // Controllers also go at once when Pilot 2 runs on this device, in line with
        // publishRemoteController, which never shows them then.
        expireEntries(rcControllers, localEnabled && !DarsSettingsStore.isSameDevice(context), now);
        // Match evidence goes with the last aircraft.
        if (pilotAircraft.isEmpty()) {
            // Clearing hiddenAddresses lets previously hidden broadcasters show again.
            matchCounts.clear();
            hiddenAddresses.clear();
            lastMatchTimes.clear();
        }
    }

    /**
     * Holds the latest telemetry of one aircraft or controller, plus its marker and throttle time.
     * NaN marks unknown heights and gimbal angles, and -1 an unknown battery.
     */
    private static final class DroneState {
        String serial;
        String gatewaySn;
        double latitude;
        double longitude;
        double heightMeters = Double.NaN;
        double elevationMeters = Double.NaN;
        double courseDegrees;
        double horizontalSpeed;
        double verticalSpeed;
        double gimbalYaw = Double.NaN;
        double gimbalPitch = Double.NaN;
        /**
         * 1.0 is unzoomed, which fovDegrees turns into 75°.
         */
        double zoomFactor = 1.0;
        int batteryPercent = -1;
        long lastSeenMs;
        /**
         * Stays 0 until the first send, so the first update always passes the throttle.
         */
        long lastPublishMs;
        // Map marker of this entry.
        ar marker;
    }
}

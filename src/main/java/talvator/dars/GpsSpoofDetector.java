/*
 * Flags spoofing anomalies on aircraft objects by setting or clearing RemoteIdType flags through
 * setFlag. checkSerial keeps two concurrent maps, one from each MAC to its latest serial and one
 * from each serial to every MAC reporting it, and flags a serial heard from more than one MAC.
 * checkPosition compares the current location with the aircraft's trackHistory,
 * then appends to that history. It flags zero coordinates while airborne, excess speed, teleports
 * and an unmoving position. checkOperatorDistance flags operator-to-aircraft gaps beyond 5 km.
 * While disabled, every check returns at once and leaves existing flags as they are.
 */
package talvator.dars;

import android.util.Log;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * GpsSpoofDetector -- Tracks MAC-to-serial associations across all
 * aircraft objects, detects serial number collisions (same serial from
 * different MACs, indicating spoofing or cloning), and detects
 * impossible trajectories like position teleports.
 *
 * Also provides per-aircraft position validation methods (checkSerial,
 * checkPosition, checkOperatorDistance).
 */
public class GpsSpoofDetector {

    private static final String TAG = "SpoofingDetector";

    // Maximum realistic drone speed: 300 km/h = 83.33 m/s
    private static final double MAX_SPEED_MPS = 83.33333333333333;
    
    // A jump of > 1000 meters in less than 2.0 seconds is considered a teleport
    private static final double TELEPORT_DISTANCE_M = 1000.0;
    private static final long TELEPORT_WINDOW_MS = 2000L;

    private static final int HISTORY_SIZE = 10;
    private static final double FROZEN_EPSILON = 0.00001; // ~1 meter tolerance

    /** Maximum realistic distance between operator and UA. */
    private static final double OPERATOR_DISTANCE_M = 5000.0;

    /** Serial -> set of MAC addresses seen from */
    private final ConcurrentHashMap<String, Set<Long>> serialToMacs = new ConcurrentHashMap<>();

    /** MAC -> serial (most recent) */
    private final ConcurrentHashMap<Long, String> macToSerial = new ConcurrentHashMap<>();

    /**
     * Volatile so that a change made by setEnabled on one thread is seen by checks running on
     * another thread.
     */
    private volatile boolean enabled = true;

    /**
     * Extract the serial number from an aircraft object.
     * Returns null if no serial is available.
     */
    private static String extractSerial(AircraftObject aircraft) {
        // The serial is read from getIdentityString. Surrounding whitespace is trimmed, and a blank
        // value counts as absent, so checkSerial does nothing for it.
        String serial = aircraft.getIdentityString();
        if (serial == null) return null;
        serial = serial.trim();
        return serial.isEmpty() ? null : serial;
    }

    /**
     * Calculate great-circle distance in meters between two coordinates.
     */
    public static double haversineMeters(double lat1, double lon1, double lat2, double lon2) {
        final double R = 6371.0 * 1000.0; // Earth radius in meters
        // Example: two points 0.01 degrees of latitude apart on the same meridian give c of about
        // 0.000175 rad, which is about 1112 m.
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return R * c;
    }

    /**
     * Set or clear a RemoteIdType flag on the aircraft object.
     */
    private void setFlag(AircraftObject aircraft, RemoteIdType flag, boolean value) {
        // Works on a copy of the current flags. An empty current set starts from noneOf because
        // EnumSet.copyOf throws on an empty collection that is not itself an EnumSet. setFlags is
        // called only when add or remove reports a real change.
        Set<RemoteIdType> current = aircraft.flags.getValue();
        EnumSet<RemoteIdType> flags = (current != null && !current.isEmpty())
                ? EnumSet.copyOf(current)
                : EnumSet.noneOf(RemoteIdType.class);
        boolean changed = value ? flags.add(flag) : flags.remove(flag);
        if (changed) {
            aircraft.setFlags(flags);
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Remove all tracking data for a MAC address.
     */
    public void forget(long mac) {
        // Once a serial's last MAC is removed, its whole set is dropped, so a later report of that
        // serial starts with a fresh set.
        String oldSerial = macToSerial.remove(mac);
        if (oldSerial != null) {
            Set<Long> macs = serialToMacs.get(oldSerial);
            if (macs != null) {
                macs.remove(mac);
                if (macs.isEmpty()) {
                    serialToMacs.remove(oldSerial);
                }
            }
        }
    }

    /**
     * Check serial number for collision detection.
     */
    public void checkSerial(AircraftObject aircraft, long mac) {
        if (!enabled) return;

        String serial = extractSerial(aircraft);
        if (serial == null) return;

        boolean collision = false;

        // Clean up old association
        String oldSerial = macToSerial.get(mac);
        // When a MAC switches to a new serial, it leaves the old serial's set, so it no longer
        // counts toward a collision on the old serial.
        if (oldSerial != null && !oldSerial.equals(serial)) {
            Set<Long> oldMacs = serialToMacs.get(oldSerial);
            if (oldMacs != null) {
                oldMacs.remove(mac);
            }
        }

        // Register this serial -> MAC association
        macToSerial.put(mac, serial);
        // Two threads can both see null for a new serial here. putIfAbsent lets only one set win,
        // and the other thread adopts it, so neither MAC is lost.
        Set<Long> macs = serialToMacs.get(serial);
        if (macs == null) {
            macs = Collections.newSetFromMap(new ConcurrentHashMap<>());
            Set<Long> existing = serialToMacs.putIfAbsent(serial, macs);
            if (existing != null) macs = existing;
        }
        macs.add(mac);

        // Check for collision: same serial seen from multiple distinct MACs
        Set<Long> allMacs = serialToMacs.get(serial);
        // Example: MACs A and B both reporting serial S give a set of size 2. The aircraft checked
        // now gets SERIAL_COLLISION, and the other gets it on its own next check. A lone MAC gives
        // size 1, which clears the flag.
        if (allMacs != null && allMacs.size() > 1) {
            collision = true;
            Log.w(TAG, "SERIAL_COLLISION: " + serial
                    + " seen from " + allMacs.size() + " MACs");
        }

        setFlag(aircraft, RemoteIdType.SERIAL_COLLISION, collision);
    }

    /**
     * Check position trajectory for impossible speed, teleport, frozen GPS, and zero-coordinate anomalies.
     */
    public void checkPosition(AircraftObject aircraft) {
        if (!enabled) return;

        Location2 loc = aircraft.getLocation();
        if (loc == null) return;

        double lat = loc.getLatitude();
        double lon = loc.getLongitude();
        // Processing time, not any time carried in the packet, is stored in the history and used
        // for the speed maths.
        long now = System.currentTimeMillis();

        boolean zeroCoords = false;
        boolean impossibleSpeed = false;
        boolean positionTeleport = false;
        boolean frozenPosition = false;

        // 1. Null Island check: 0,0 when airborne
        boolean isAirborne = loc.getStatus() == Location2.DroneStatus.Airborne;
        // Both axes must be within 0.000001 degrees. A grounded aircraft at 0,0 is not flagged,
        // and the flag is rewritten on every call.
        if (isAirborne && Math.abs(lat) < 0.000001 && Math.abs(lon) < 0.000001) {
            zeroCoords = true;
        }
        setFlag(aircraft, RemoteIdType.NULL_ISLAND, zeroCoords);

        // 2. Teleportation and Impossible Speed check
        if (!aircraft.trackHistory.isEmpty()) {
            // This block runs only when a previous point exists, so the first report leaves
            // IMPOSSIBLE_SPEED and POSITION_TELEPORT untouched.
            AircraftObject.TrackPoint last = aircraft.trackHistory.peekLast();
            double distMeters = haversineMeters(last.latitude, last.longitude, lat, lon);
            long timeDiff = now - last.timestamp;
            
            // Moves of 1 m or less, and gaps of zero or negative time, leave both flags false.
            // Example: 200 m in 2000 ms is 100 m/s, which exceeds 83.33 m/s, so IMPOSSIBLE_SPEED
            // is set but not a teleport.
            if (timeDiff > 0 && distMeters > 1.0) { // Ignore tiny movements / duplicate packets
                double speedMps = distMeters / (timeDiff / 1000.0);
                // Any teleport also trips the speed limit, because more than 1000 m in under 2 s
                // is over 500 m/s.
                impossibleSpeed = speedMps > MAX_SPEED_MPS;
                
                // If it jumped > TELEPORT_DISTANCE_M in < TELEPORT_WINDOW_MS
                positionTeleport = distMeters > TELEPORT_DISTANCE_M && timeDiff < TELEPORT_WINDOW_MS;
            }
            setFlag(aircraft, RemoteIdType.IMPOSSIBLE_SPEED, impossibleSpeed);
            setFlag(aircraft, RemoteIdType.POSITION_TELEPORT, positionTeleport);
        }

        // 3. Maintain sliding window for history
        if (aircraft.trackHistory.size() >= HISTORY_SIZE) {
            // The history holds at most 10 points. The speed check above must run before the
            // append, or it would compare the new point with itself.
            aircraft.trackHistory.pollFirst(); // Remove oldest
        }
        aircraft.trackHistory.addLast(new AircraftObject.TrackPoint(lat, lon, now));

        // 4. Frozen GPS check (only if airborne with a full history)
        if (isAirborne && aircraft.trackHistory.size() >= HISTORY_SIZE) {
            // Frozen means all 10 points lie within FROZEN_EPSILON degrees of the oldest one, in
            // both latitude and longitude. While airborne with fewer than 10 points, the flag
            // keeps its previous value.
            frozenPosition = true;
            AircraftObject.TrackPoint first = aircraft.trackHistory.peekFirst();
            for (AircraftObject.TrackPoint point : aircraft.trackHistory) {
                if (Math.abs(point.latitude - first.latitude) > FROZEN_EPSILON ||
                    Math.abs(point.longitude - first.longitude) > FROZEN_EPSILON) {
                    frozenPosition = false;
                    break;
                }
            }
            setFlag(aircraft, RemoteIdType.FROZEN_POSITION, frozenPosition);
        } else if (!isAirborne) {
            // Any non-airborne status clears the flag immediately, while the history keeps
            // filling.
            setFlag(aircraft, RemoteIdType.FROZEN_POSITION, false);
        }
    }

    /**
     * Check operator-to-UA distance for unrealistic spoofing offset.
     *
     * @param aircraft the aircraft to check
     */
    public void checkOperatorDistance(AircraftObject aircraft) {
        if (!enabled) return;

        // getSystem supplies the operator location and getLocation the aircraft location. If
        // either is null, the method returns and the flag is left unchanged.
        OperatorLocation opLoc = aircraft.getSystem();
        Location2 acLoc = aircraft.getLocation();
        if (opLoc == null || acLoc == null) return;

        double opLat = opLoc.getLatitude();
        double opLon = opLoc.getLongitude();
        double acLat = acLoc.getLatitude();
        double acLon = acLoc.getLongitude();

        // Skip if either position is missing (0,0)
        if (Math.abs(opLat) < 0.000001 && Math.abs(opLon) < 0.000001) return;
        // A 0,0 position on either side counts as not reported and also leaves OPERATOR_DISTANCE
        // as it was.
        if (Math.abs(acLat) < 0.000001 && Math.abs(acLon) < 0.000001) return;

        double distance = haversineMeters(opLat, opLon, acLat, acLon);
        // Example: points 0.05 degrees of latitude apart are about 5560 m apart, which is over
        // 5000 m, so the flag is set.
        boolean exceeds = distance > OPERATOR_DISTANCE_M;
        setFlag(aircraft, RemoteIdType.OPERATOR_DISTANCE, exceeds);
    }

    /**
     * Globally enable or disable the entire anomaly detection subsystem.
     */
    public void setEnabled(boolean enabled) {
        // Disabling stops later checks but clears neither the flags already set nor the MAC and
        // serial maps.
        this.enabled = enabled;
    }
}

/*
 * Merges two sources of drone tracks into the settings store and stops duplicate drone markers
 * from showing on the map. onDroneUpdate and onDroneRemoved take aircraft pushed from the local
 * receiver and report them directly. Each reported uid is held for a few seconds so map-derived
 * copies of the same drone are not published over it. refresh, called repeatedly, scans the map
 * once into a ScanResult and hides duplicates so one marker per serial remains. It then publishes
 * drone, pilot, team and air tracks, plus shape elements on every fifth running call, and each
 * publisher removes uids it sent before that have now vanished.
 */
package talvator.dars;

import android.content.Context;

import atak.core.kb;
import talvator.dars.GaldeTixLayer.MapShape;

import com.galdetix.android.drawing.mapItems.DrawingCircle;
import com.galdetix.android.drawing.mapItems.a;
import com.galdetix.android.editableShapes.Rectangle;
import com.galdetix.android.maps.MapView;
import com.galdetix.android.maps.ak;
import com.galdetix.android.maps.am;
import com.galdetix.android.maps.ar;
import com.galdetix.android.maps.av;
import com.galdetix.android.maps.be;
import com.galdetix.coremap.log.Log;
import com.galdetix.coremap.maps.coords.GeoCalculations;
import com.galdetix.coremap.maps.coords.GeoPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class DjiFeedOverlay {

    private static final String TAG = "DroneID.DjiFeed";

    /**
     * How long after a local report publishDrones skips map markers that resolve to the same uid
     * and spares that uid from removal.
     */
    private static final long LOCAL_HOLD_MS = 5_000L;

    /**
     * Six characters; strips "drone-" from a map UID so the matching "operator-" marker can be
     * looked up by suffix.
     */
    private static final int PREFIX_LEN = "drone-".length();
    private final DarsSettingsStore trackStore = DarsSettingsStore.getInstance();

    /**
     * Maps a local aircraft address to the uid last reported for it, so a uid change (a serial
     * appearing later) can remove the old track.
     */
    private final Map<Long, String> idToUid = new HashMap<>();

    /**
     * Per-uid wall-clock time until which local data owns that uid; written in onDroneUpdate, read
     * in publishDrones.
     */
    private final Map<String, Long> localHoldUntil = new HashMap<>();

    private final MapView mapView;
    /**
     * Group whose direct children scanMap skips and whose "drone-" items supply the local serials.
     */
    private final ak djiGroup;
    private final Context context;
    /**
     * May be null; then no serials are ignored and no marker counts as the own pilot's.
     */
    private final DjiOwnAircraftTracker ownAircraft;
    /**
     * Uids published on the previous refresh for each category; compared with the next batch to
     * remove what disappeared, and cleared when tracking stops.
     */
    private Set<String> previousDroneUids = new HashSet<>();

    private Set<String> previousPilotUids = new HashSet<>();

    private Set<String> previousTeamUids = new HashSet<>();

    private Set<String> previousAirUids = new HashSet<>();

    /**
     * Advances only on running refreshes; shape elements are rebuilt when it was a multiple of
     * five.
     */
    private int scanCounter;

    /**
     * Serial to winning "drone-" map UID from the last refresh, used as the tie-breaker so the
     * shown marker does not flip between equally fresh duplicates.
     */
    private final Map<String, String> serialOwners = new HashMap<>();

    /**
     * Freshness window used by preferNewer; a marker whose dars_rx_ms is older than this, or
     * absent, counts as stale.
     */
    private static final long PILOT_FRESH_MS = 15_000L;

    private final FeatureOverlayLoader localFeed;

    public DjiFeedOverlay(MapView mapView, ak djiGroup, Context context,
                   DjiOwnAircraftTracker ownAircraft) {
        this.mapView = mapView;
        this.djiGroup = djiGroup;
        this.context = context;
        this.ownAircraft = ownAircraft;
        // The loader is owned here and shut down only by dispose.
        this.localFeed = new FeatureOverlayLoader(mapView);
    }

    /**
     * Buckets filled in one map pass by scanMap; drone and operator markers are keyed by UID so
     * the pair for one drone can be matched by suffix.
     */
    private static final class ScanResult {
        final Map<String, ar> droneMarkers =
                new HashMap<>();
        final Map<String, ar> pilotMarkers =
                new HashMap<>();
        final List<ar> teamMarkers =
                new ArrayList<>();
        final List<ar> airMarkers =
                new ArrayList<>();
        final Set<String> serials = new HashSet<>();
        final List<ar> djiMarkers =
                new ArrayList<>();
        final List<am> shapeItems =
                new ArrayList<>();
        final List<ar> extraMarkers =
                new ArrayList<>();
    }

    /**
     * Age since the "dars_rx_ms" stamp; a null marker or a missing or non-positive stamp yields
     * Long.MAX_VALUE, so it is never fresh and loses every age comparison.
     */
    private static long ageMs(ar marker, long now) {
        long rx = marker == null
                ? 0 : marker.getMetaLong("dars_rx_ms", 0L);
        return rx <= 0 ? Long.MAX_VALUE : now - rx;
    }

    /**
     * Maps NaN, infinite and negative heading or speed to 0.0 before they reach the store.
     */
    private static double sanitize(double v) {
        return (Double.isNaN(v) || Double.isInfinite(v) || v < 0.0)
                ? 0.0 : v;
    }

    /**
     * The "dars_dup_hidden" flag records that this method did the hiding, so it re-shows only
     * markers it hid itself and logs only on a change of state, not every refresh.
     */
    private static void setDuplicateHidden(ar marker, boolean hidden) {
        boolean wasHidden = marker.getMetaBoolean(
                "dars_dup_hidden", false);
        if (hidden && !wasHidden) {
            marker.setVisible(false);
            marker.setMetaBoolean("dars_dup_hidden", true);
            Log.i(TAG, "duplicate hidden: " + marker.getUID());
        } else if (!hidden && wasHidden) {
            marker.setVisible(true);
            marker.removeMetaData("dars_dup_hidden");
            Log.i(TAG, "duplicate shown again: " + marker.getUID());
        }
    }

    /**
     * Reports one locally received aircraft and its operator; nothing happens while the store is
     * not running.
     */
    public void onDroneUpdate(AircraftObject aircraft) {
        if (!this.trackStore.isRunning() || aircraft == null) return;
        try {
            long id = aircraft.getAddress();
            String serial = CotSanitizer.cleanSerial(
                    aircraft.getIdentityString());
            // With no serial the address stands in as key, e.g. address 42 gives
            // droneUid("drone-42"); once a serial arrives the uid changes and the old one is
            // cleaned up below.
            String uid = droneUid(serial != null
                    ? serial : "drone-" + id);

            String prev = idToUid.put(id, uid);
            if (prev != null && !prev.equals(uid)) {
                this.trackStore.removeAircraftIfPresent(prev);
                localHoldUntil.remove(prev);
            }

            Affiliation aff = serial != null
                    ? AffiliationResolver.resolve(mapView.getContext(),
                    serial)
                    : Affiliation.UNKNOWN;
            // Friendly aircraft are removed and not reported; the return also skips the operator
            // entry.
            if (aff == Affiliation.FRIENDLY) {
                this.trackStore.removeAircraftIfPresent(uid);
                return;
            }
            // Hostile gets 0xFFF44336; every other non-friendly affiliation gets 0xFFFFC107.
            int color = aff == Affiliation.HOSTILE
                    ? 0xFFF44336 : 0xFFFFC107;

            Location2 st = aircraft.getLocation();
            // A 0,0 position counts as no fix. The hold is renewed only when a position is
            // reported, so after five quiet seconds map markers may take over.
            if (st != null
                    && (st.getLatitude() != 0.0 || st.getLongitude() != 0.0)) {
                this.trackStore.reportAircraftWithKind(uid,
                        CotSanitizer.callsignOf(aircraft),
                        st.getLatitude(), st.getLongitude(),
                        st.getAltitudeAgl(), st.getAltitudeGeo(),
                        st.getHeading(), st.getSpeed(), false, color,
                        CallsignFormatter.labelColor(serial));
                localHoldUntil.put(uid, System.currentTimeMillis()
                        + LOCAL_HOLD_MS);
            }

            // The "-OP" suffix is what publishDrones strips to find the drone's hold.
            String pilotUid = uid + "-OP";
            OperatorLocation op = aircraft.getSystem();
            // Disabling pilots forgets any operator entry already stored for this drone.
            if (!prefEnabled("dji_show_pilots")) {
                this.trackStore.forgetAircraft(pilotUid);
                return;
            }
            if (op != null
                    && (op.getLatitude() != 0.0
                    || op.getLongitude() != 0.0)) {
                double opAlt = op.getAltitude();
                // The negation also catches NaN. Fallback order is terrain elevation, then
                // aircraft geo minus AGL: geo 350 and AGL 120 put the operator at 230.
                if (!(opAlt > -900)) {
                    opAlt = elevationAt(op.getLatitude(), op.getLongitude());
                    if (Double.isNaN(opAlt) && st != null
                            && st.getAltitudeGeo() > -900
                            && st.getAltitudeAgl() > -900) {
                        opAlt = st.getAltitudeGeo() - st.getAltitudeAgl();
                    }
                }
                this.trackStore.reportAircraftWithKind(pilotUid,
                        CotSanitizer.displayNameOf(aircraft),
                        op.getLatitude(), op.getLongitude(),
                        0.0, opAlt, 0.0, 0.0, true, color,
                        CallsignFormatter.labelColor(serial));
            }
        } catch (Exception e) {
            // A failure drops just this update; entries stored by earlier updates stay.
            Log.w(TAG, "local feed failed: " + e.getMessage());
        }
    }

    /**
     * Drops the address mapping and its hold and removes the drone; the store's removal takes its
     * "-OP" operator entry with it.
     */
    public void onDroneRemoved(long id) {
        String uid = idToUid.remove(id);
        if (uid != null) {
            localHoldUntil.remove(uid);
            this.trackStore.removeAircraftIfPresent(uid);
        }
    }

    /**
     * Runs one update cycle. Hiding and decorating markers happens even when not running;
     * publishing needs the store running.
     */
    public void refresh() {
        final boolean running = this.trackStore.isRunning();
        // Short-circuiting means scanCounter advances only while running, so running calls 0, 5,
        // 10 and so on rebuild elements.
        final boolean elements = running
                && (scanCounter++ % 5 == 0)
                && prefEnabled("dji_map_elements");
        ScanResult scan;
        try {
            // A failed scan returns before anything is hidden, published or removed, leaving the
            // previous state as it was.
            scan = scanMap(running, elements);
        } catch (Exception e) {
            Log.w(TAG, "map scan failed: " + e.getMessage());
            return;
        }
        if (ownAircraft != null) {
            ownAircraft.setIgnoredSerials(scan.serials);
        }
        for (ar m : scan.djiMarkers) {
            String serial = CotSanitizer.cleanSerial(m.getMetaString(
                    "remoteid_serial", null));
            DroneMapManager.decorateTeamMarker(m, false, serial);
        }

        Set<String> local = localSerials();
        long now = System.currentTimeMillis();
        // one visible marker per serial; local detections take priority
        Map<String, String> winners =
                new HashMap<>();
        // A serial seen locally never gets a winner, so every map copy of it counts as a loser
        // below and is hidden. Otherwise a later entry replaces the current winner only when
        // preferNewer says so.
        for (Map.Entry<String, ar> e
                : scan.droneMarkers.entrySet()) {
            String serial = CotSanitizer.cleanSerial(e.getValue()
                    .getMetaString("remoteid_serial", null));
            if (serial == null || local.contains(serial)) continue;
            String current = winners.get(serial);
            if (current != null && !preferNewer(e.getKey(),
                    e.getValue(), current, scan.droneMarkers.get(current),
                    serialOwners.get(serial), now)) continue;
            winners.put(serial, e.getKey());
        }
        // Replaced wholesale so serials no longer on the map stop influencing tie-breaks.
        serialOwners.clear();
        serialOwners.putAll(winners);
        for (Map.Entry<String, ar> e
                : scan.droneMarkers.entrySet()) {
            ar m = e.getValue();
            String serial = CotSanitizer.cleanSerial(m.getMetaString(
                    "remoteid_serial", null));
            // Keys in droneMarkers always start with "drone-", so the substring yields the suffix;
            // "drone-X1" pairs with "operator-X1".
            ar opDup = scan.pilotMarkers.get(
                    "operator-" + e.getKey().substring(PREFIX_LEN));
            boolean ownPilot = ownAircraft != null
                    && ownAircraft.isPilotSerial(serial);
            // Markers without a serial never count as losers.
            boolean loser = serial != null
                    && !e.getKey().equals(winners.get(serial));
            boolean hide = ownPilot || loser;
            // The operator marker follows its drone's hidden state, and hidden pairs are not
            // decorated.
            setDuplicateHidden(m, hide);
            if (opDup != null) {
                setDuplicateHidden(opDup, hide);
            }
            if (hide) continue;
            DroneMapManager.decorateTeamMarker(m, false, serial);
            if (opDup != null) {
                DroneMapManager.decorateTeamMarker(opDup, true, serial);
            }
        }

        // Stopping clears the remembered uids without removing entries from the store, so the next
        // running cycle starts its comparisons from empty.
        if (!running) {
            previousDroneUids.clear();
            previousPilotUids.clear();
            previousTeamUids.clear();
            previousAirUids.clear();
            return;
        }

        publishDrones(scan);
        // syncEntries returns the uids it just sent, which replace the previous set; passing null
        // when a category is off removes every entry it had sent.
        previousTeamUids = syncEntries(previousTeamUids,
                prefEnabled("dji_show_team")
                        ? buildTeamEntries(scan) : null);
        previousAirUids = syncEntries(previousAirUids,
                prefEnabled("dji_show_air")
                        ? buildAirEntries(scan) : null);

        // Turning elements off clears routes at once; otherwise they resync only on fifth-call
        // cycles.
        if (!prefEnabled("dji_map_elements")) {
            this.trackStore.getRoutes().clear();
        } else if (elements) {
            // localFeed refreshes first so its overlays are current when buildMapElements appends
            // them.
            localFeed.refresh();
            this.trackStore.getRoutes().syncElements(buildMapElements(scan));
        }
    }

    /**
     * Returns true when the first marker should replace the current one. Freshness wins first:
     * ages of 3 s and 20 s make the first fresh and the second stale, so true. Between two stale
     * markers the younger wins. Between two fresh ones the last owner is kept, else the
     * lexicographically smaller UID wins, keeping the choice stable.
     */
    private static boolean preferNewer(String candidateUid,
                                       ar candidate,
                                       String currentUid,
                                       ar current,
                                       String keepUid,
                                       long now) {
        boolean candidateFresh = ageMs(candidate, now) < PILOT_FRESH_MS;
        boolean currentFresh = ageMs(current, now) < PILOT_FRESH_MS;
        if (candidateFresh != currentFresh) return candidateFresh;
        if (!candidateFresh) {
            return ageMs(candidate, now) < ageMs(current, now);
        }
        if (candidateUid.equals(keepUid)) return true;
        if (currentUid.equals(keepUid)) return false;
        return candidateUid.compareTo(currentUid) < 0;
    }

    /**
     * Publishes map-derived drone and operator markers under the same hashed uid scheme as the
     * local feed, so a drone seen both ways shares one store entry.
     */
    private void publishDrones(ScanResult scan) {
        long now = System.currentTimeMillis();
        boolean showPilots = prefEnabled("dji_show_pilots");
        Set<String> droneUids = new HashSet<>();
        Set<String> pilotUids = new HashSet<>();
        for (Map.Entry<String, ar> e
                : scan.droneMarkers.entrySet()) {
            ar m = e.getValue();
            String serial = CotSanitizer.cleanSerial(m.getMetaString(
                    "remoteid_serial", null));
            String uid = droneUid(serial != null
                    ? serial : e.getKey());
            Long hold = localHoldUntil.get(uid);
            // A live local hold wins: the map copy is skipped and, though absent from droneUids,
            // the same hold check below keeps it from being removed.
            if (hold != null && hold > now) continue;
            String type = m.getType() != null ? m.getType() : "";
            // Friendly types ("a-f…") and the tracker's own pilot serials are removed, never
            // published.
            if (type.startsWith("a-f") || (ownAircraft != null
                    && ownAircraft.isPilotSerial(serial))) {
                this.trackStore.removeAircraftIfPresent(uid);
                continue;
            }
            int color = type.startsWith("a-h")
                    ? 0xFFF44336 : 0xFFFFC107;
            GeoPoint gp = m.getPoint();
            // AGL falls back to the point altitude; geo altitude stays NaN when the marker carries
            // none.
            double agl = m.getMetaDouble(
                    "remoteid_altitude_agl", gp.getAltitude());
            double geo = m.getMetaDouble("remoteid_altitude_geo",
                    Double.NaN);
            String callsign = m.getMetaString("callsign", m.getTitle());
            this.trackStore.reportAircraftWithKind(uid, callsign,
                    gp.getLatitude(), gp.getLongitude(),
                    agl, geo,
                    m.getMetaDouble("remoteid_direction", 0.0),
                    m.getMetaDouble("remoteid_speed", 0.0),
                    false, color, CallsignFormatter.labelColor(serial));
            droneUids.add(uid);
            ar opMarker = scan.pilotMarkers.get(
                    "operator-" + e.getKey().substring(PREFIX_LEN));
            String pilotUid = uid + "-OP";
            if (showPilots && opMarker != null) {
                GeoPoint op = opMarker.getPoint();
                // Without a valid point altitude the operator is placed on sampled terrain, or NaN
                // if no sample exists.
                double opAlt = op.isAltitudeValid()
                        ? op.getAltitude()
                        : elevationAt(op.getLatitude(),
                                op.getLongitude());
                this.trackStore.reportAircraftWithKind(pilotUid,
                        opMarker.getMetaString("callsign",
                                opMarker.getTitle()),
                        op.getLatitude(), op.getLongitude(),
                        0.0, opAlt, 0.0, 0.0, true, color,
                        CallsignFormatter.labelColor(serial));
                pilotUids.add(pilotUid);
            }
        }
        // Drones missing from this scan are removed unless a local hold is still running, so the
        // local feed's entry survives.
        for (String uid : previousDroneUids) {
            if (droneUids.contains(uid)) continue;
            Long hold = localHoldUntil.get(uid);
            if (hold != null && hold > now) continue;
            this.trackStore.removeAircraftIfPresent(uid);
        }
        // Operator uids end in "-OP", so trimming three characters recovers the drone uid whose
        // hold protects them; turning pilots off removes them regardless of holds.
        for (String pilotUid : previousPilotUids) {
            if (pilotUids.contains(pilotUid)) continue;
            String droneUid = pilotUid.substring(0,
                    pilotUid.length() - "-OP".length());
            Long hold = localHoldUntil.get(droneUid);
            if (hold == null || hold <= now || !showPilots) {
                this.trackStore.forgetAircraft(pilotUid);
            }
        }
        // Drones skipped because of a hold are not in the new set, so this method no longer tracks
        // them for removal.
        previousDroneUids = droneUids;
        previousPilotUids = pilotUids;
    }

    /**
     * Flat values handed to updateAircraft; entryType is 0, 2 or 3 here and serial stays 0 unless
     * set.
     */
    private static final class TrackEntry {
        String callsign;
        double latitude, longitude, aglAltitude, altitude, heading, speed;
        int entryType, color, serial;
    }

    /**
     * Builds air tracks keyed by hashedUid("AIR", UID), so re-scans of the same marker map to the
     * same entry.
     */
    private Map<String, TrackEntry> buildAirEntries(ScanResult scan) {
        Map<String, TrackEntry> out = new HashMap<>();
        for (ar m : scan.airMarkers) {
            GeoPoint gp = m.getPoint();
            String type = m.getType() != null ? m.getType() : "";
            TrackEntry e = new TrackEntry();
            e.callsign = m.getMetaString("callsign", m.getTitle());
            e.latitude = gp.getLatitude();
            e.longitude = gp.getLongitude();
            e.altitude = gp.isAltitudeValid() ? gp.getAltitude() : 0.0;

            double agl = m.getMetaDouble("remoteid_altitude_agl",
                    Double.NaN);
            // AGL comes from metadata, else point altitude minus sampled ground, e.g. 500 minus
            // 320 gives 180; it is 0.0 when neither is available.
            if (Double.isNaN(agl) && gp.isAltitudeValid()) {
                Double ground = ElevationLineOfSight.elevationResolver
                        .sampleElevation(e.latitude, e.longitude);
                if (ground != null) agl = gp.getAltitude() - ground;
            }
            e.aglAltitude = Double.isNaN(agl) ? 0.0 : agl;

            e.heading = sanitize(m.getTrackHeading());
            e.speed = sanitize(m.getTrackSpeed());
            e.entryType = 3;
            e.color = typeColor(type);
            // "dji-" markers override the type-based entry with kind 0, the fixed color 0xFF2196F3
            // and the serial's label colour.
            if (m.getUID().startsWith("dji-")) {
                e.entryType = 0;
                e.color = 0xFF2196F3;
                e.serial = CallsignFormatter.labelColor(CotSanitizer.cleanSerial(
                        m.getMetaString("remoteid_serial", null)));
            }
            out.put(hashedUid("AIR", m.getUID()), e);
        }
        return out;
    }

    /**
     * Team tracks carry no AGL and take their color from the "team" metadata.
     */
    private Map<String, TrackEntry> buildTeamEntries(ScanResult scan) {
        Map<String, TrackEntry> out = new HashMap<>();
        for (ar m : scan.teamMarkers) {
            GeoPoint gp = m.getPoint();
            TrackEntry e = new TrackEntry();
            e.callsign = m.getMetaString("callsign", m.getTitle());
            e.latitude = gp.getLatitude();
            e.longitude = gp.getLongitude();
            e.altitude = gp.isAltitudeValid() ? gp.getAltitude() : 0.0;
            e.aglAltitude = 0.0;
            e.heading = sanitize(m.getTrackHeading());
            e.speed = sanitize(m.getTrackSpeed());
            e.entryType = 2;
            e.color = teamColor(m.getMetaString(
                    "team", null));
            out.put(hashedUid("TEAM", m.getUID()), e);
        }
        return out;
    }

    /**
     * Sends every current entry to the store and forgets previous uids that are absent; the caller
     * must keep the returned set as the next previous set.
     */
    private Set<String> syncEntries(Set<String> previousUids,
                                    Map<String, TrackEntry> current) {
        Set<String> nowUids = new HashSet<>();
        if (current != null) {
            for (Map.Entry<String, TrackEntry> e : current.entrySet()) {
                TrackEntry t = e.getValue();
                this.trackStore.updateAircraft(e.getKey(), t.callsign,
                        t.latitude, t.longitude, t.aglAltitude,
                        t.altitude, t.heading, t.speed, t.entryType,
                        t.color, t.serial);
                nowUids.add(e.getKey());
            }
        }
        for (String uid : previousUids) {
            if (!nowUids.contains(uid)) this.trackStore.forgetAircraft(uid);
        }
        return nowUids;
    }

    /**
     * Caps on total elements sent and on vertices per shape.
     */
    private static final int MAX_ENTRIES = 1000;
    private static final int MAX_VERTICES = 500;

    /**
     * Collects shapes first, then point markers, then the local feed's overlays, stopping at
     * MAX_ENTRIES, so later sources are the ones cut off.
     */
    private List<MapShape> buildMapElements(
            ScanResult scan) {
        List<MapShape> out = new ArrayList<>();
        for (am item : scan.shapeItems) {
            if (out.size() >= MAX_ENTRIES) break;
            try {
                if (!isVisibleInHierarchy(item)) continue;
                // Each element returned by c() becomes its own shape with "#index" appended to the
                // UID and the parent's label.
                if (item instanceof av) {
                    int idx = 0;
                    for (com.galdetix.android.drawing.mapItems.c line
                            : ((av) item).c()) {
                        MapShape shape = toShape(line,
                                item.getUID() + "#" + (idx++),
                                labelOf((be) item));
                        if (shape != null) out.add(shape);
                    }
                } else {
                    MapShape shape = toShape((be) item,
                            item.getUID(), null);
                    if (shape != null) out.add(shape);
                }
            } catch (Exception e) {
                // A shape that throws, for example on a failed cast, is skipped without stopping
                // the rest.
                Log.d(TAG, "shape skipped: " + e.getMessage());
            }
        }
        List<ar> markers =
                new ArrayList<>(scan.extraMarkers);
        // Team and air markers go here only when they are not already sent as tracks, so each
        // marker is sent one way only.
        if (!prefEnabled("dji_show_team")) {
            markers.addAll(scan.teamMarkers);
        }
        if (!prefEnabled("dji_show_air")) {
            markers.addAll(scan.airMarkers);
        }
        for (ar m : markers) {
            if (out.size() >= MAX_ENTRIES) break;
            if (!isVisibleInHierarchy(m)) continue;
            GeoPoint gp = m.getPoint();
            if (gp == null) continue;
            String type = m.getType() != null ? m.getType() : "";
            // "b-m-p" types use their own "color" metadata, defaulting to 0xFFFFC107; others take
            // the type-derived color.
            int color = type.startsWith("b-m-p")
                    ? m.getMetaInteger("color", 0xFFFFC107)
                    : typeColor(type);
            // kind 0: single point
            out.add(new MapShape(m.getUID(),
                    m.getMetaString("callsign", m.getTitle()),
                    0, color,
                    new double[][] {{gp.getLongitude(),
                            gp.getLatitude()}}));
        }
        // Overlays from localFeed are appended unchanged, still under the cap.
        for (MapShape overlay : localFeed.getOverlays()) {
            if (out.size() >= MAX_ENTRIES) break;
            out.add(overlay);
        }
        return out;
    }

    // shape kinds: 1 = open line, 2 = closed area
    private static MapShape toShape(be s,
                                              String uid,
                                              String label) {
        // A non-null label from the caller overrides the item's own title or callsign.
        String lbl = label != null ? label : labelOf(s);
        int color = s.getStrokeColor();
        if (s instanceof DrawingCircle) {
            DrawingCircle dc = (DrawingCircle) s;
            GeoPoint center = dc.getCenterPoint();
            double radius = dc.getRadius();
            // A null center or a radius that is not positive, including NaN, gives no shape.
            // Otherwise the ring has 48 points at 7.5-degree bearing steps and is left unclosed.
            if (center == null || !(radius > 0)) return null;
            final int segs = 48;
            double[][] ring = new double[segs][];
            for (int i = 0; i < segs; i++) {
                GeoPoint g = GeoCalculations.pointAtDistance(
                        center, 360.0 * i / segs, radius);
                ring[i] = new double[] {
                        g.getLongitude(), g.getLatitude()};
            }
            return new MapShape(uid, lbl, 2,
                    color, ring);
        }
        // Instances of a need at least three points from b() and are always emitted as closed
        // areas.
        if (s instanceof a) {
            com.galdetix.android.maps.u pts =
                    ((a) s).b();
            GeoPoint[] raw = pts == null ? null : pts.getPoints();
            if (raw == null || raw.length < 3) return null;
            // Ceiling division keeps at most MAX_VERTICES points: 1200 points give step 3 and 400
            // vertices, 500 give step 1, 501 give step 2 and 251 vertices.
            int step = Math.max(1, (raw.length + MAX_VERTICES - 1)
                    / MAX_VERTICES);
            List<double[]> ordered = new ArrayList<>();
            for (int i = 0; i < raw.length; i += step) {
                ordered.add(new double[] {
                        raw[i].getLongitude(),
                        raw[i].getLatitude()});
            }
            return new MapShape(uid, lbl, 2,
                    color, ordered.toArray(new double[0][]));
        }
        GeoPoint[] raw = s.getPoints();
        if (raw == null || raw.length < 2) return null;
        // Rectangles go through the convex hull so corners come out in hull order; fewer than
        // three hull points give no shape.
        if (s instanceof Rectangle) {
            double[][] ring = convexHull(raw);
            return ring.length >= 3
                    ? new MapShape(uid, lbl, 2, color,
                    ring) : null;
        }
        // Items that are not az count as closed; az items count as closed only when bit 0x4 of
        // getStyle() is set.
        boolean closed = !(s instanceof com.galdetix.android.maps.az)
                || (((com.galdetix.android.maps.az) s).getStyle() & 0x00000004) != 0;
        int step = Math.max(1, (raw.length + MAX_VERTICES - 1) / MAX_VERTICES);
        List<double[]> open = new ArrayList<>();
        for (int i = 0; i < raw.length; i += step) {
            open.add(new double[] {raw[i].getLongitude(),
                    raw[i].getLatitude()});
        }
        // A repeated closing vertex is dropped so a closed ring lists each corner once.
        if (closed && open.size() >= 3) {
            double[] first = open.get(0), last = open.get(open.size() - 1);
            if (first[0] == last[0] && first[1] == last[1]) {
                open.remove(open.size() - 1);
            }
        }
        // A closed ring with fewer than three points is demoted to an open line.
        int kind = closed && open.size() >= 3
                ? 2 : 1;
        return new MapShape(uid, lbl, kind, color,
                open.toArray(new double[0][]));
    }

    // Andrew's monotone chain over lon/lat pairs
    private static double[][] convexHull(GeoPoint[] raw) {
        // Sorts by longitude then latitude and builds the lower and then the upper chain into h,
        // sized for 2n points. Popping on cross <= 0 drops collinear points, so a rectangle's four
        // corners come back as four.
        List<double[]> p = new ArrayList<>();
        for (GeoPoint g : raw) {
            p.add(new double[] {g.getLongitude(), g.getLatitude()});
        }
        Collections.sort(p, (a, b) -> a[0] != b[0]
                ? Double.compare(a[0], b[0])
                : Double.compare(a[1], b[1]));
        int n = p.size();
        double[][] h = new double[2 * n][];
        int k = 0;
        for (int i = 0; i < n; i++) {
            while (k >= 2
                    && cross(h[k - 2], h[k - 1], p.get(i)) <= 0) k--;
            h[k++] = p.get(i);
        }
        for (int i = n - 2, t = k + 1; i >= 0; i--) {
            while (k >= t
                    && cross(h[k - 2], h[k - 1], p.get(i)) <= 0) k--;
            h[k++] = p.get(i);
        }
        // The last point repeats the first, so it is cut; Math.max keeps the length at zero for
        // empty input, and a single point also yields an empty hull.
        return java.util.Arrays.copyOf(h, Math.max(0, k - 1));
    }

    /**
     * Z component of (a − o) × (b − o): positive for a left turn, zero when collinear.
     */
    private static double cross(double[] o, double[] a, double[] b) {
        return (a[0] - o[0]) * (b[1] - o[1])
                - (a[1] - o[1]) * (b[0] - o[0]);
    }

    /**
     * Falls back to "callsign" metadata when the title is null or empty; may return an empty
     * string.
     */
    private static String labelOf(be s) {
        String name = s.getTitle();
        if (name == null || name.isEmpty()) {
            name = s.getMetaString("callsign", "");
        }
        return name;
    }

    /**
     * Visible only if getVisible is true and c() is true on every group reached through m() from
     * the item's group.
     */
    private static boolean isVisibleInHierarchy(am item) {
        if (!item.getVisible()) return false;
        for (ak g = item.getGroup(); g != null; g = g.m()) {
            if (!g.c()) return false;
        }
        return true;
    }

    /**
     * Picks by the third character of the type string: "a-h-A" gives 'h' and 0xFFF44336; strings
     * shorter than three characters fall to 'u' and the default.
     */
    private static int typeColor(String type) {
        char affiliation = type.length() > 2 ? type.charAt(2) : 'u';
        switch (affiliation) {
            case 'f':
            case 'a':
            case 'd':
            case 'm':
                return 0xFF2196F3;
            case 'h':
            case 's':
            case 'j':
            case 'k':
                return 0xFFF44336;
            case 'n':
                return 0xFF4CAF50;
            default:
                return 0xFFFFC107;
        }
    }

    /**
     * Case-insensitive through Locale.US lowercasing; null or unlisted names give 0xFF00BCD4.
     */
    private static int teamColor(String team) {
        if (team == null) return 0xFF00BCD4;
        String t = team.toLowerCase(Locale.US);
        switch (t) {
            case "blue": return 0xFF2196F3;
            case "dark blue": return 0xFF0D47A1;
            case "green": return 0xFF4CAF50;
            case "dark green": return 0xFF1B5E20;
            case "teal": return 0xFF009688;
            case "magenta": return 0xFFFF00FF;
            case "purple": return 0xFF9C27B0;
            case "maroon": return 0xFF800000;
            case "red": return 0xFFF44336;
            case "orange": return 0xFFFF9800;
            case "yellow": return 0xFFFFEB3B;
            case "brown": return 0xFF795548;
            case "white": return 0xFFFFFFFF;
            default: return 0xFF00BCD4;
        }
    }

    /**
     * Missing preferences count as enabled.
     */
    private boolean prefEnabled(String key) {
        return PluginPrefs.getBooleanPref(this.context, key, true);
    }

    /**
     * NaN when no elevation sample exists, so callers can test with isNaN or comparisons.
     */
    private static double elevationAt(double lat, double lon) {
        Double elevation = ElevationLineOfSight.elevationResolver
                .sampleElevation(lat, lon);
        return elevation == null ? Double.NaN : elevation;
    }

    // short stable uid: prefix plus 24 bits of the key's hash
    private static String hashedUid(String prefix, String key) {
        // Folds the high half into the low before masking, e.g. 0x12345678 becomes 0x1234444C and
        // then "DRONE-34444C" for droneUid.
        int hash = key.hashCode();
        return String.format(Locale.US, "%s-%06X", prefix,
                (hash ^ (hash >>> 16)) & 0xFFFFFF);
    }

    /**
     * Package-private access, so other code in the package can derive the same uid from a serial.
     */
    static String droneUid(String key) {
        return hashedUid("DRONE", key);
    }

    /**
     * UIDs with these prefixes belong to the drone feed and are never exported as shapes.
     */
    private static boolean isDjiUid(String uid) {
        return uid.startsWith("drone-") || uid.startsWith("operator-")
                || uid.startsWith("dji-");
    }

    /**
     * Walks the group chain through m() from the item's group and reports whether any group is in
     * the set.
     */
    private static boolean isInGroups(am item,
                                                Set<ak> groups) {
        for (ak g = item.getGroup(); g != null; g = g.m()) {
            if (groups.contains(g)) return true;
        }
        return false;
    }

    /**
     * Extra point markers must not be "b-m-p-c" types, must be listed (addToObjList, default
     * true), must have no "shapeUID" and must lie outside service groups.
     */
    private static boolean isTrackable(ar m, String type,
                                                 Set<ak> serviceGroups) {
        if (!type.startsWith("b-m-p-c")
                && m.getMetaBoolean("addToObjList", true)
                && m.getMetaString("shapeUID", null) == null
                && !isInGroups(m, serviceGroups)) return true;
        return false;
    }

    /**
     * Requires the form "a-?-A…": "a-h-A-M-F" passes, "a-f-G" and "a-h" do not; the third
     * character is not checked.
     */
    private static boolean isAirType(String type) {
        return type.length() >= 5 && type.startsWith("a-")
                && type.charAt(3) == '-'
                && type.charAt(4) == 'A';
    }

    /**
     * Either the "a-f-G-U-C" type prefix or any "team" metadata qualifies.
     */
    private static boolean isTeamMember(ar m, String type) {
        return type.startsWith("a-f-G-U-C")
                || m.getMetaString("team", null) != null;
    }

    /**
     * Serials of "drone-" items from djiGroup.j(); a failure returns whatever was gathered so far.
     */
    private Set<String> localSerials() {
        Set<String> out = new HashSet<>();
        try {
            for (am item : this.djiGroup.j()) {
                String uid = item.getUID();
                if (uid == null || !uid.startsWith("drone-")) continue;
                String serial = CotSanitizer.cleanSerial(
                        item.getMetaString("remoteid_serial", null));
                if (serial != null) out.add(serial);
            }
        } catch (Exception e) {
            Log.w(TAG, "local serials failed: " + e.getMessage());
        }
        return out;
    }

    /**
     * drones gates track classification and shapes gates shape collection; drone, operator and
     * "dji-" markers are gathered either way.
     */
    private ScanResult scanMap(boolean drones,
                                boolean shapes) {
        ScanResult out = new ScanResult();
        ar self = this.mapView.getSelfMarker();
        ak rootGroup = this.mapView.getRootGroup();
        Set<ak> serviceGroups = new HashSet<>();
        // The first pass collects child groups of kb items, except the item's own group and the
        // root, and must finish before the second pass filters with them.
        if (shapes) {
            rootGroup.a(new ak.a() {
                @Override
                public boolean a(am item) {
                    if (item instanceof kb) {
                        ak childGroup =
                                ((kb) item)
                                        .getChildMapGroup();
                        if (childGroup != null && childGroup != item.getGroup()
                                && childGroup != rootGroup) {
                            serviceGroups.add(childGroup);
                        }
                    }
                    return false;
                }
            });
        }
        rootGroup.a(new ak.a() {
            @Override
            public boolean a(am item) {
                // Items directly in djiGroup and the self marker are excluded.
                if (item.getGroup() == djiGroup || item == self) {
                    return false;
                }
                String uid = item.getUID();
                if (uid == null) return false;
                if (item instanceof ar) {
                    ar m = (ar) item;
                    // Markers flagged "stale" are left out of every bucket.
                    if (m.getMetaBoolean(
                            "stale", false)) {
                        return false;
                    }
                    String type = m.getType() != null
                            ? m.getType() : "";

                    if (uid.startsWith("drone-")) {
                        out.droneMarkers.put(uid, m);
                        return false;
                    }
                    if (uid.startsWith("operator-")) {
                        out.pilotMarkers.put(uid, m);
                        return false;
                    }
                    // No return here, so "dji-" air markers also reach airMarkers below; the
                    // serial is stored as found in metadata.
                    if (uid.startsWith("dji-") && isAirType(type)) {
                        String serial = m.getMetaString("remoteid_serial", null);
                        if (serial != null) out.serials.add(serial);
                        out.djiMarkers.add(m);
                    }
                    if (!drones) return false;

                    // First match wins: air type, then team member, then a trackable extra marker
                    // when shapes are being collected.
                    if (isAirType(type)) {
                        out.airMarkers.add(m);
                    } else if (isTeamMember(m, type)) {
                        out.teamMarkers.add(m);
                    } else if (shapes && isTrackable(
                            m, type, serviceGroups)) {
                        out.extraMarkers.add(m);
                    }
                    return false;
                }
                // Non-marker items count only as shapes: they must be be instances, outside
                // drone-feed UIDs and service groups, and listed.
                if (!shapes || !(item instanceof be)
                        || isDjiUid(uid)
                        || isInGroups(item, serviceGroups)
                        || !item.getMetaBoolean(
                        "addToObjList", true)) {
                    return false;
                }
                out.shapeItems.add(item);
                return false;
            }
        });
        return out;
    }

    /**
     * Shuts down the loader created in the constructor.
     */
    public void dispose() {
        this.localFeed.shutdown();
    }

}

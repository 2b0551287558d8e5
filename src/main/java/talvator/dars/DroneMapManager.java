/*
 * Keeps one set of map items per aircraft address: a drone marker, an operator marker, an
 * operator-to-drone line, a trail polyline and an optional FOV wedge. The marker, line and
 * trail-point maps are ConcurrentHashMaps keyed by that address, and their items go into the one
 * overlay group built in the constructor. updateDrone is the per-update entry point. It settles
 * which address owns the serial, creates or moves the drone marker, and refreshes its metadata and
 * icon. It then refreshes the wedge, the trail and the operator items. removeDrone drops one
 * address's items, forgetDrone also releases its serial, and clear and dispose wipe everything.
 */
package talvator.dars;

import android.graphics.Color;

import com.galdetix.android.maps.MapView;
import com.galdetix.android.maps.ak;
import com.galdetix.android.maps.am;
import com.galdetix.android.maps.ar;
import com.galdetix.android.maps.az;
import com.galdetix.android.maps.bd;
import com.galdetix.coremap.log.Log;
import com.galdetix.coremap.maps.assets.Icon;
import com.galdetix.coremap.maps.coords.GeoPoint;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Renders received Remote ID drones on the map.
 *
 * <p>Each drone is shown as:</p>
 * <ul>
 *   <li><b>Drone marker</b> — point marker at drone coordinates with track/heading</li>
 *   <li><b>Operator marker</b> — point marker at operator coordinates</li>
 *   <li><b>Connection line</b> — line between operator and drone</li>
 *   <li><b>Track trail</b> — recent drone positions</li>
 * </ul>
 *
 * <p>All items are added to a custom {@link ak} group named "Remote ID".</p>
 */
public class DroneMapManager {

    private static final String LOG_TAG = "DroneID.MapManager";

    // Track history cap per drone
    private static final int MAX_TRACK_POINTS = 100;

    private static final int FOV_ANGLE_DEGREES = 60;
    private static final int FOV_RANGE_METERS = 300;
    /**
     * Used as the alpha of the fill colour when a wedge is created, and again in styleFovShape on
     * every update.
     */
    private static final float FOV_FILL_ALPHA = 0.5f;

    /** Styles an FOV shape orange with a translucent fill. */
    private static void styleFovShape(bd shape) {
        // Any styling exception is swallowed, so a failure here never stops updateFov.
        try {
            shape.a(FOV_FILL_ALPHA);
            // The stroke is the same orange at alpha 127 of 255, about half opacity.
            shape.setStrokeColor(Color.argb(127, 0xFF, 0x99, 0x00));
        } catch (Exception e) {
            // Styling is cosmetic; ignore failures.
        }
    }

    /**
     * Sets the affiliation icon on a drone or operator marker. The icon key is
     * remembered in "dars_icon" so an unchanged icon is not rebuilt.
     */
    public static void applyIcon(ar marker, boolean isOperator, Affiliation affiliation, String serial) {
        CallsignFormatter.TeamLabel tag = CallsignFormatter.getTeamLabel(serial);
        int index;
        // An unknown serial uses index 0, so every untagged serial with the same role and
        // affiliation shares one icon key.
        if (tag == null) {
            index = 0;
        } else {
            index = tag.index;
        }
        String iconKey = DroneIconset.iconKey(isOperator, affiliation, index);
        // Comparing keys first avoids rebuilding the Icon on every update; decorateTeamMarker
        // clears dars_icon beforehand to force a rebuild.
        if (!iconKey.equals(marker.getMetaString("dars_icon", null))) {
            String iconUri = DroneIconset.getIconUri(isOperator, affiliation, index);
            // When no URI exists for the combination, the marker keeps its current icon and
            // dars_icon is not written, so the lookup repeats on the next call.
            if (iconUri != null) {
                marker.setMetaBoolean("adapt_marker_icon", false);
                // The 40x40 image is anchored at 20,20, its centre, so it sits centred on the
                // position.
                marker.setIcon(new Icon.Builder().setImageUri(0, iconUri).setSize(40, 40).setAnchor(20, 20).build());
                marker.setMetaString("dars_icon", iconKey);
            }
        }
    }

    /**
     * Rebuilds the marker title from its base name and the label of the serial's tag,
     * stripping a previously applied "label · " prefix first.
     */
    private static void applyLabel(ar marker, String serial) {
        String title = marker.getTitle();
        String baseName = marker.getMetaString("remoteid_base_name", null);
        // The base name comes from remoteid_base_name when set; otherwise it is the title minus
        // the last applied label. Example: title "Alpha · DJI-1" with dars_label_applied "Alpha"
        // gives "DJI-1", and the +3 covers space, middle dot and space.
        if (baseName == null) {
            String appliedLabel = marker.getMetaString("dars_label_applied", null);
            if (appliedLabel != null && title != null && title.startsWith(appliedLabel + " \u00b7 ")) {
                baseName = title.substring(appliedLabel.length() + 3);
            } else {
                baseName = title;
            }
        }
        // With no stored base name and no title there is nothing to rebuild.
        if (baseName == null) {
            return;
        }
        CallsignFormatter.TeamLabel tag = CallsignFormatter.getTeamLabel(serial);
        // If the base name still starts with the current tag's label prefix, that prefix is cut
        // before formatCallsign, so it is not passed in twice.
        String newTitle = CallsignFormatter.formatCallsign(serial,
                tag != null && !tag.label.isEmpty() && baseName.startsWith(tag.label + " \u00b7 ")
                        ? baseName.substring(tag.label.length() + 3) : baseName);
        // The title and callsign are written only when they change.
        if (!newTitle.equals(title)) {
            marker.setTitle(newTitle);
            marker.setMetaString("callsign", newTitle);
        }
        // Remembering the applied label lets the next call strip exactly this prefix, even if the
        // tag's label later changes or is removed.
        if (tag != null && !tag.label.isEmpty()) {
            marker.setMetaString("dars_label_applied", tag.label);
            return;
        }
        // With no non-empty label, there is no prefix to strip next time.
        marker.removeMetaData("dars_label_applied");
    }

    /**
     * Applies the drone/operator icon, heading and label to a marker that did not
     * come from this manager, deriving the affiliation from its CoT type.
     */
    public static void decorateTeamMarker(ar marker, boolean isOperator, String serial) {
        // Any failure is logged and swallowed, so a marker from elsewhere never raises out of this
        // method.
        try {
            String type;
            if (marker.getType() == null) {
                type = "";
            } else {
                type = marker.getType();
            }
            // The CoT type prefix picks the affiliation: "a-h" is hostile, "a-f" is friendly, and
            // anything else, including a null type turned into "", is unknown.
            Affiliation affiliation = type.startsWith("a-h") ? Affiliation.HOSTILE
                    : type.startsWith("a-f") ? Affiliation.FRIENDLY : Affiliation.UNKNOWN;
            // Removing the cached key makes applyIcon rebuild the icon even when its key is
            // unchanged.
            marker.removeMetaData("dars_icon");
            applyIcon(marker, isOperator, affiliation, serial);
            if (!isOperator) {
                double heading = marker.getTrackHeading();
                if (Double.isNaN(heading)) {
                    // Falls back to the remoteid_direction metadata that updateDrone writes, which
                    // may hold an out-of-range or NaN value.
                    heading = marker.getMetaDouble("remoteid_direction", Double.NaN);
                }
                // Style bit 0x20 is set whatever the heading; bit 1 is added only together with a
                // track.
                marker.setStyle(marker.getStyle() | 0x20);
                // A track is set only when the marker has none of its own and the heading lies in
                // 0..360, so an existing track is never overwritten; speed defaults to 0.
                if (!Double.isNaN(heading) && heading >= 0.0 && heading <= 360.0
                        && Double.isNaN(marker.getTrackHeading())) {
                    marker.setTrack(heading, marker.getMetaDouble("remoteid_speed", 0.0));
                    marker.setStyle(marker.getStyle() | 1);
                }
            }
            applyLabel(marker, serial);
        } catch (Exception e) {
            Log.w(LOG_TAG, "team marker decoration failed: " + e.getMessage());
        }
    }

    /** Owner seen this recently blocks another MAC from taking over its serial. */
    private static final long STALE_WINDOW_MS = 2000L;

    // Active drone markers keyed by aircraft MAC address (one marker per drone,
    // updated in place each tick).
    private final Map<Long, ar> droneMarkers = new ConcurrentHashMap<>();
    private final Map<Long, ar> operatorMarkers = new ConcurrentHashMap<>();
    private final Map<Long, az> connectionLines = new ConcurrentHashMap<>();
    /**
     * Trail points per address, oldest first, at most MAX_TRACK_POINTS; all five per-address maps
     * share the key, and removeDrone clears each one.
     */
    private final Map<Long, LinkedList<GeoPoint>> trackHistory = new ConcurrentHashMap<>();
    private final Map<Long, az> trackLines = new ConcurrentHashMap<>();

    // Serial ownership: serial -> owning MAC, and the reverse. Only the owning
    // MAC renders a marker for a serial (see updateDrone).
    private final Map<String, Long> idBySerial = new ConcurrentHashMap<>();
    /**
     * Kept in step with idBySerial so forgetDrone can find an address's serial.
     */
    private final Map<Long, String> serialById = new ConcurrentHashMap<>();
    // serial -> last time its owner was seen.
    private final Map<String, Long> lastSeenBySerial = new ConcurrentHashMap<>();

    private final MapView mapView;
    // Custom MapGroup for our marker/line overlays (added to the root group).
    private final ak overlayGroup;

    /**
     * Builds the group named "Remote ID" and passes it to the root group at once, so the manager
     * is live from construction; dispose undoes that step.
     */
    public DroneMapManager(MapView mapView) {
        this.mapView = mapView;

        com.galdetix.android.maps.q group =
                new com.galdetix.android.maps.q("Remote ID");
        group.setMetaString("overlay_name", "Remote ID");
        group.setMetaBoolean("addToObjList", false);
        group.setMetaBoolean("ignoreOffscreen", false);
        this.overlayGroup = group;
        mapView.getRootGroup().a(overlayGroup);

        Log.d(LOG_TAG, "DroneMapManager initialized with Remote ID MapGroup");
    }

    /** Update or create drone, operator, and connection-line markers for the given aircraft. */
    public void updateDrone(AircraftObject aircraft) {
        if (aircraft == null) return;

        // The address keys every per-drone map and is embedded in every item UID (drone-,
        // operator-, line-, track-).
        long trackId = aircraft.getAddress();

        Location2 status = aircraft.getLocation();
        BasicIdMessage basic = aircraft.getIdentifier();
        // Falls back to the second identifier; basic only gates the serial and UA type metadata
        // further down.
        if (basic == null) basic = aircraft.getIdentifier1();
        // Updates with no status, or with a latitude or longitude of exactly 0.0, are dropped
        // before any ownership or map change.
        if (status == null || status.getLatitude() == 0.0 || status.getLongitude() == 0.0) return;

        // A serial belongs to one MAC at a time. Another MAC claiming it while the
        // owner was seen within STALE_WINDOW_MS is dropped; otherwise it takes over
        // the serial.
        String serialHex = aircraft.getIdentityString();
        // A null serial skips the ownership check entirely, so such an aircraft always renders
        // under its own address.
        if (serialHex != null) {
            long now = System.currentTimeMillis();
            Long ownerId = idBySerial.get(serialHex);
            if (ownerId != null && ownerId.longValue() != trackId) {
                Long lastSeen = lastSeenBySerial.get(serialHex);
                // Example: the owner was last seen at 10,000 ms and another address reports at
                // 11,500. The gap of 1,500 is within 2,000, so the newcomer is dropped. At 12,500
                // the gap of 2,500 lets it take over.
                if (lastSeen != null && (now - lastSeen) <= STALE_WINDOW_MS) {
                    // Owner is current and this is a different MAC — drop it.
                    removeDrone(trackId);
                    return;
                }
                // Owner stale: hand the serial to this MAC, keep the old track
                // history under the new key and remove the old aircraft's items.
                LinkedList<GeoPoint> moved = trackHistory.remove(ownerId);
                removeDrone(ownerId.longValue());
                if (moved != null) trackHistory.put(trackId, moved);
                // The old address's reverse entry is removed; idBySerial is overwritten on the
                // next line.
                serialById.remove(ownerId);
                idBySerial.put(serialHex, trackId);
                serialById.put(trackId, serialHex);
                lastSeenBySerial.put(serialHex, now);
            } else {
                // Owner == this MAC (or first sighting) — record ownership and
                // refresh the last-seen stamp.
                idBySerial.put(serialHex, trackId);
                serialById.put(trackId, serialHex);
                lastSeenBySerial.put(serialHex, now);
            }
        }

        // Without a serial, the affiliation is always UNKNOWN.
        Affiliation affiliation = (serialHex != null)
                ? AffiliationResolver.resolve(mapView.getContext(), serialHex)
                : Affiliation.UNKNOWN;

        GeoPoint dronePoint = new GeoPoint(status.getLatitude(), status.getLongitude(), status.getAltitude());

        String droneUid = "drone-" + trackId;

        // Drone marker (or update existing)
        ar droneMarker = droneMarkers.get(trackId);
        // The callsign and "how" are set only at creation; later updates just move the point and
        // refresh what follows.
        if (droneMarker == null) {
            droneMarker = new ar(dronePoint, droneUid);
            droneMarker.setType(affiliation.fullCotType);
            String displayName = getDisplayName(aircraft);
            droneMarker.setMetaString("callsign", displayName);
            droneMarker.setMetaString("how", "m-g");
            droneMarker.setAlwaysShowText(true);
            droneMarker.setShowLabel(true);
            droneMarkers.put(trackId, droneMarker);
            overlayGroup.d(droneMarker);
            Log.d(LOG_TAG, "Created new drone marker: " + droneUid);
        } else {
            droneMarker.setPoint(dronePoint);
        }

        // The type is set again on every update, so an affiliation that changes after creation is
        // shown.
        droneMarker.setType(affiliation.fullCotType);

        applyIcon(droneMarker, false, affiliation, serialHex);

        // Track + speed metadata
        double heading = status.getHeading();
        // A heading outside 0..360 leaves the previous track and style unchanged; speed is clamped
        // at 0.
        if (heading >= 0.0 && heading <= 360.0) {
            droneMarker.setStyle(droneMarker.getStyle() | 0x21);
            droneMarker.setTrack(heading, Math.max(0.0, status.getSpeed()));
        }

        // The title is refreshed on every update, unlike the callsign metadata set at creation.
        droneMarker.setTitle(getDisplayName(aircraft));
        droneMarker.setMetaDouble("remoteid_altitude_agl", status.getAltitudeAgl());
        droneMarker.setMetaDouble("remoteid_speed", status.getSpeed());
        // The raw heading is stored even when out of range; decorateTeamMarker reads it back and
        // checks the range.
        droneMarker.setMetaDouble("remoteid_direction", status.getHeading());
        droneMarker.setMetaString("remoteid_status",
                status.getStatusValue() != null ? status.getStatusValue().toString() : "Unknown");
        // For example, address 0xa1b2 is stored as "A1B2", with no leading zeros.
        droneMarker.setMetaString("remoteid_mac",
                Long.toHexString(trackId).toUpperCase(Locale.US));
        DurationRecord rec = aircraft.getConnection();
        // Transport and RSSI are written only when a connection record exists; the transport also needs
        // to be non-null.
        if (rec != null) {
            if (rec.transport != null) {
                droneMarker.setMetaString("remoteid_transport", rec.transport);
            }
            droneMarker.setMetaString("remoteid_rssi", String.valueOf(rec.rssi));
        }
        if (basic != null) {
            String serialNum = CotSanitizer.sanitizeId(aircraft.getIdentityString());
            // Empty or null sanitised serials are not stored, so an earlier value stays on the
            // marker.
            if (serialNum != null && !serialNum.isEmpty()) {
                droneMarker.setMetaString("remoteid_serial", serialNum);
            }
            if (basic.getUaType() != null) {
                droneMarker.setMetaString("remoteid_ua_type", basic.getUaType().toString());
            }
        }
        if (aircraft.getOperatorId() != null) {
            String operatorId = CotSanitizer.sanitizeId(aircraft.getOperatorId().getPayloadText());
            if (operatorId != null) {
                droneMarker.setMetaString("remoteid_operator_id", operatorId);
            }
        }

        // Field-of-view wedge at the drone location, drawn only when enabled
        // and the aircraft reports a valid heading.
        updateFov(droneMarker, status);

        // Append to the drone's track history and render trail
        appendTrackPoint(trackId, dronePoint);

        // Operator marker and connection line (if we have a valid location)
        OperatorLocation opPos = aircraft.getSystem();
        // Operator items are updated only with a position whose coordinates are both non-zero;
        // otherwise existing operator items stay where they were.
        if (opPos != null) {
            double opLat = opPos.getLatitude();
            double opLon = opPos.getLongitude();
            if (opLat != 0.0 && opLon != 0.0) {
                updateOperatorMarker(aircraft, trackId, opPos);
                updateConnectionLine(aircraft, trackId, dronePoint, opPos);
            }
        }
    }

    /** Display name for the aircraft. */
    private String getDisplayName(AircraftObject aircraft) {
        return CotSanitizer.displayName(aircraft);
    }

    /** Remove all map items associated with a single drone. */
    private void removeDrone(long trackId) {
        // Detach the FOV wedge (uid: drone uid + "-fov").
        am fov = mapView.a("drone-" + trackId + "-fov");
        // The wedge is held in none of this class's maps, so it is found by UID.
        if (fov != null) {
            try { fov.removeFromGroup(); } catch (Exception ignored) { }
        }

        // Detach the range & bearing line.
        DroneRangeBearing.removeRangeBearing(trackId);

        // Each item leaves its map before being passed to overlayGroup.g, so a repeated call finds
        // nothing and does nothing.
        ar drone = droneMarkers.remove(trackId);
        if (drone != null) overlayGroup.g(drone);
        ar operator = operatorMarkers.remove(trackId);
        if (operator != null) overlayGroup.g(operator);
        // UID-based removal runs only if this manager had a drone marker, and for the operator UID
        // only if it also had an operator marker.
        if (drone != null) {
            // Also remove any copy registered elsewhere under the same UIDs.
            CotSanitizer.removeMarkerByUid("drone-" + trackId);
            if (operator != null) {
                CotSanitizer.removeMarkerByUid("operator-" + trackId);
            }
        }
        az line = connectionLines.remove(trackId);
        if (line != null) overlayGroup.g(line);
        // This discards the trail points, which is why a takeover in updateDrone moves them out
        // first.
        trackHistory.remove(trackId);

        az track = trackLines.remove(trackId);
        if (track != null) overlayGroup.g(track);
        // Serial ownership is released by forgetDrone, not here, because
        // removeDrone is also used to drop a MAC whose serial another MAC owns.
    }

    // ── Connection line ──────────────────────────────────────────

    private void updateConnectionLine(AircraftObject aircraft, long trackId, GeoPoint dronePoint, OperatorLocation opPos) {
        // The operator point carries no altitude, unlike the drone point.
        GeoPoint opPoint = new GeoPoint(opPos.getLatitude(), opPos.getLongitude());
        String lineUid = "line-" + trackId;

        // The line is created once per address and reused; later calls only replace its points.
        az line = connectionLines.get(trackId);
        if (line == null) {
            line = new az(lineUid);
            // Orange at alpha 200 of 255.
            line.setStrokeColor(Color.argb(200, 255, 165, 0)); // orange
            line.setStrokeWeight(3.0);
            connectionLines.put(trackId, line);
            overlayGroup.d(line);
            Log.d(LOG_TAG, "Created connection line: " + lineUid);
        }
        // Points run from the operator to the drone.
        line.setPoints(new GeoPoint[]{opPoint, dronePoint});
    }

    // ── Field-of-view wedge ─────────────────────────────────────────

    private void updateFov(ar drone, Location2 status) {
        // The suffix matches the UID that removeDrone looks up.
        String fovUid = drone.getUID() + "-fov";
        am existing = mapView.a(fovUid);
        // The preference is read on every update and defaults to false, so toggling it takes
        // effect on the next update.
        boolean fovEnabled = PluginPrefs.getPrefs(mapView.getContext())
                .getBoolean(PluginPrefs.KEY_FOV_ENABLED, false);
        double heading = status.getHeading();
        // The negated range test also rejects NaN, because every comparison with NaN is false.
        if (!fovEnabled || !(heading >= 0.0 && heading <= 360.0)) {
            // FOV disabled or no valid heading: remove any existing wedge.
            if (existing != null) {
                try { existing.removeFromGroup(); } catch (Exception ignored) { }
            }
            return;
        }
        // An existing item of another type is left in place, and a new wedge is created.
        bd sector = (existing instanceof bd) ? (bd) existing : null;
        if (sector != null) {
            // The heading is truncated to int, for example 45.9 becomes 45.
            sector.a((int) heading, FOV_ANGLE_DEGREES, FOV_RANGE_METERS);
        } else {
            sector = atak.core.az.a(
                    drone,
                    heading,
                    FOV_ANGLE_DEGREES, FOV_RANGE_METERS,
                    new float[]{1.0f, 0.6f, 0.0f, FOV_FILL_ALPHA},
                    true);
        }
        // Creation may return null; styling is applied on every update, not only when the wedge is
        // created.
        if (sector != null) styleFovShape(sector);
    }

    // ── Operator marker ──────────────────────────────────────────

    private void updateOperatorMarker(AircraftObject aircraft, long trackId, OperatorLocation opPos) {
        GeoPoint opPoint = new GeoPoint(opPos.getLatitude(), opPos.getLongitude());
        String operatorUid = "operator-" + trackId;

        ar operatorMarker = operatorMarkers.get(trackId);
        // The same value becomes the title and callsign, both rewritten on every update.
        String uasSerial = CotSanitizer.callsignOf(aircraft);
        if (operatorMarker == null) {
            operatorMarker = new ar(opPoint, operatorUid);
            operatorMarker.setMetaString("callsign", uasSerial);
            operatorMarker.setMetaString("how", "m-g");
            operatorMarker.setShowLabel(true);
            operatorMarker.setAlwaysShowText(true);
            // Keep the icon set by applyIcon instead of letting it be adapted.
            operatorMarker.setMetaBoolean("adapt_marker_icon", false);
            operatorMarkers.put(trackId, operatorMarker);
            overlayGroup.d(operatorMarker);
            Log.d(LOG_TAG, "Created new operator marker: " + operatorUid);
        } else {
            operatorMarker.setPoint(opPoint);
        }
        String operatorSerial = CotSanitizer.sanitizeId(aircraft.getIdentityString());
        // The affiliation comes from CotSanitizer.resolveAffiliation on the sanitised serial, a
        // different resolver from the one the drone marker uses.
        Affiliation affiliation = CotSanitizer.resolveAffiliation(operatorSerial);
        // Operators use the affiliation's generic CoT type.
        operatorMarker.setType(affiliation.genericCotType);
        applyIcon(operatorMarker, true, affiliation, operatorSerial);
        if (aircraft.getOperatorId() != null) {
            String opId = CotSanitizer.sanitizeId(aircraft.getOperatorId().getPayloadText());
            if (opId != null) operatorMarker.setMetaString("remoteid_operator_id", opId);
        }
        operatorMarker.setTitle(uasSerial);
        operatorMarker.setMetaString("callsign", uasSerial);
    }

    /** Append a position to the drone's track (capped at MAX_TRACK_POINTS) and redraw the trail polyline. */
    private void appendTrackPoint(long trackId, GeoPoint point) {
        // Also creates the list on the first point after a takeover has moved history in.
        LinkedList<GeoPoint> points = trackHistory.get(trackId);
        if (points == null) {
            points = new LinkedList<>();
            trackHistory.put(trackId, points);
        }
        // Skip if unchanged from last recorded point
        if (!points.isEmpty()) {
            GeoPoint last = points.getLast();
            double dLat = Math.abs(point.getLatitude() - last.getLatitude());
            double dLon = Math.abs(point.getLongitude() - last.getLongitude());
            // Moves under 0.000001 degrees in both axes, about 0.1 m of latitude, count as no
            // move, so a hovering drone does not fill the history; altitude is not compared.
            if (dLat < 0.000001 && dLon < 0.000001) return;
        }
        points.addLast(point);
        // Only one point is added per call, so removing one keeps the size at MAX_TRACK_POINTS;
        // the 101st point pushes out the first.
        if (points.size() > MAX_TRACK_POINTS) {
            points.removeFirst();
        }

        // A polyline needs two points, so the first point is only recorded.
        if (points.size() >= 2) {
            az trail = trackLines.get(trackId);
            if (trail == null) {
                trail = new az("track-" + trackId);
                trail.setStrokeColor(Color.argb(180, 255, 60, 60));
                trail.setStrokeWeight(2.0);
                trackLines.put(trackId, trail);
                overlayGroup.d(trail);
            }
            // The whole history is copied into the polyline each time.
            trail.setPoints(points.toArray(new GeoPoint[0]));
        }
    }

    /** Clears all drone state and removes every item from the overlay group. */
    public void clear() {
        // As in removeDrone, each drone's FOV wedge is found by UID and its range & bearing line
        // removed, since neither lives in this class's maps.
        for (Long trackId : droneMarkers.keySet()) {
            am fov = mapView.a("drone-" + trackId + "-fov");
            if (fov != null) {
                try { fov.removeFromGroup(); } catch (Exception ignored) { }
            }
            DroneRangeBearing.removeRangeBearing(trackId);
        }
        droneMarkers.clear();
        operatorMarkers.clear();
        connectionLines.clear();
        trackHistory.clear();
        trackLines.clear();
        // Ownership is reset too, so the next report of any serial counts as a first sighting.
        idBySerial.clear();
        serialById.clear();
        lastSeenBySerial.clear();
        overlayGroup.a();
        Log.d(LOG_TAG, "Cleared all drone markers");
    }

    /** Full teardown: clear all items and remove group from map. */
    public void dispose() {
        // The items are cleared before the group is passed to the root group's b.
        clear();
        mapView.getRootGroup().b(overlayGroup);
        Log.d(LOG_TAG, "DroneMapManager disposed");
    }

    public int getDroneCount() {
        // Counts addresses with a drone marker; an address dropped by the serial check is not
        // counted.
        return droneMarkers.size();
    }

    public ak getOverlayGroup() {
        return overlayGroup;
    }

    public boolean hasDrone(long trackId) {
        return droneMarkers.containsKey(trackId);
    }

    /**
     * Removes everything {@link #updateDrone} created for this trackId and
     * releases its serial ownership if this trackId still owns it.
     */
    public void forgetDrone(long trackId) {
        removeDrone(trackId);
        // Ownership is released only if this address still owns the serial, so a newer owner's
        // entries are left intact.
        String serial = serialById.remove(trackId);
        if (serial != null) {
            Long ownerId = idBySerial.get(serial);
            if (ownerId != null && ownerId.longValue() == trackId) {
                idBySerial.remove(serial);
                lastSeenBySerial.remove(serial);
            }
        }
    }

    /**
     * Walks the whole map item tree and removes {@code drone-}/{@code operator-}
     * prefixed items outside {@link #overlayGroup} that are marked
     * {@code stale=true}.
     */
    public void removeStaleMarkers() {
        // Items are collected during the walk and removed after it, so the tree is not changed
        // while it is being traversed.
        final List<am> purge = new ArrayList<>();
        try {
            mapView.getRootGroup().a(new ak.a() {
                @Override public boolean a(am item) {
                    String uid = item.getUID();
                    // Items inside the overlay group are skipped, as are those without stale=true.
                    if (uid != null && (uid.startsWith("drone-")
                            || uid.startsWith("operator-"))
                            && item.getGroup() != overlayGroup
                            && item.getMetaBoolean("stale", false)) {
                        purge.add(item);
                    }
                    return false; // keep iterating the whole tree
                }
            });
        } catch (Exception e) {
            // A failed walk is only logged; items collected before the failure are still removed
            // below.
            Log.w(LOG_TAG, "foreign-copy sweep failed: " + e.getMessage());
        }
        for (am item : purge) {
            // Each removal is tried separately, so one failure does not stop the rest.
            try { item.removeFromGroup(); } catch (Exception ignored) { }
        }
        if (!purge.isEmpty()) {
            Log.d(LOG_TAG, "Removed " + purge.size() + " stale leftover drone/operator markers");
        }
    }
}

/*
 * Keeps manual circular zones, placed at the map centre or at the device, plus an optional
 * self-zone that follows the device, and checks drone snapshots against all of them. The
 * constructor makes itself the shared instance and dispose clears it, so getInstance returns null
 * before construction and after disposal. Zone radius is read from the plugin prefs. checkDrones
 * is meant to be called again and again with fresh snapshots: it marks each drone–zone pair that
 * is inside in breachedKeys, and handleBreach runs only when a pair is newly marked.
 */
package talvator.dars;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import com.galdetix.android.drawing.mapItems.DrawingCircle;
import com.galdetix.android.droneid.DroneIDDropDownReceiver;
import com.galdetix.android.maps.MapView;
import com.galdetix.android.maps.ak;
import com.galdetix.android.util.af;
import com.galdetix.coremap.log.Log;
import com.galdetix.coremap.maps.coords.GeoCalculations;
import com.galdetix.coremap.maps.coords.GeoPoint;
import com.galdetix.coremap.maps.coords.GeoPointMetaData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * Manages the plugin's counter-UAS (CUAS) geofences and raises an operator
 * alert when a tracked drone crosses into one.
 *
 * <p>Each zone is a {@link DrawingCircle} in a dedicated overlay group.
 * Containment is tested with {@link GeoCalculations}; a per-(drone,zone)
 * "breached" set prevents the alert sound/notification/auto-hostile from
 * re-firing while a drone lingers inside a zone.</p>
 */
public class ZoneManager {

    /** Plugin-wide singleton, set by the constructor. */
    private static ZoneManager instance;

    /**
     * Returns null until an instance is constructed, and again after that instance's dispose.
     */
    public static ZoneManager getInstance() {
        return instance;
    }

    private static final String logTag = "DroneID.Cuas";

    private final Context context;
    private final MapView mapView;
    private final ak zoneGroup;
    /**
     * Holds manual zones only; the self-zone lives in selfZone, so getZoneCount does not count it
     * and clearZones leaves that circle in place.
     */
    private final List<DrawingCircle> zones = new ArrayList<>();
    /**
     * Holds one "<address>|<zoneUid>" entry for each drone currently inside each zone, so address
     * 42 inside the self-zone gives "42|dars-cuas-self"; while an entry is present, no repeat
     * alert fires for that pair.
     */
    private final Set<String> breachedKeys = new HashSet<>();

    /** Circle for the self-zone, or null when self-zone is off. */
    private DrawingCircle selfZone;

    public ZoneManager(MapView mapView) {
        this.mapView = mapView;
        this.context = mapView.getContext();
        zoneGroup = new com.galdetix.android.maps.q("DARS CUAS Zones");
        zoneGroup.setMetaString("overlay_name", "DARS CUAS Zones");
        // Attach to the map so circles render and can be hit-tested.
        mapView.getRootGroup().a(zoneGroup);
        // A later construction replaces this shared reference, and the identity check in dispose
        // stops an older instance from clearing a newer one.
        instance = this;
        Log.d(logTag, "CuasZoneManager initialized");
    }

    /** Radius (metres) new zones are created with, read from prefs ("cuas_radius_m"). */
    private double getZoneRadiusMeters() {
        try {
            String s = PluginPrefs.getPrefs(context).getString("cuas_radius_m", "1000");
            // Values that are not positive, cannot be parsed or are NaN fall back to 1000: "250 "
            // trims to 250, while "-5" and "abc" both give 1000.
            double v = Double.parseDouble(s.trim());
            return v > 0 ? v : 1000.0;
        } catch (Exception e) {
            return 1000.0;
        }
    }

    /** The device's current position, or null if unavailable. */
    private GeoPoint getSelfPoint() {
        try {
            GeoPoint p = mapView.getSelfMarker().getPoint();
            // A position of exactly (0,0) counts as no fix, so addZoneAtSelf returns false and
            // updateSelfZone removes the self-zone.
            if (p != null && !(p.getLatitude() == 0 && p.getLongitude() == 0)) return p;
        } catch (Exception ignored) {
        }
        return null;
    }

    /** Adds a zone centered on the map's current centre. */
    public void addZoneAtCenter() {
        GeoPointMetaData center = mapView.getCenterPoint();
        createZone(center, "CUAS Zone");
    }

    /** Adds a zone centered on the operator's own position. Returns false if self pos unknown. */
    public boolean addZoneAtSelf() {
        GeoPoint p = getSelfPoint();
        if (p == null) return false;
        createZone(GeoPointMetaData.wrap(p), "CUAS Zone (my position)");
        return true;
    }

    /**
     * The radius is read once, when the zone is created, so later pref changes never resize manual
     * zones; the self-zone instead re-reads it on every updateSelfZone. Any exception is logged,
     * and the circle joins the zones list only if every earlier step succeeded.
     */
    private void createZone(GeoPointMetaData center, String title) {
        try {
            double radius = getZoneRadiusMeters();
            // Each zone gets a random UID, which keeps the breach keys of separate zones apart.
            DrawingCircle circle = new DrawingCircle(mapView, UUID.randomUUID().toString());
            circle.setTitle(title);
            circle.setCenterPoint(center);
            circle.setRadius(radius);
            circle.setColor(Color.RED);
            circle.setFillColor(Color.argb(40, 255, 0, 0));
            zoneGroup.d(circle);
            zones.add(circle);
            Log.d(logTag, "Created CUAS zone r=" + radius + "m at " + center.get());
        } catch (Exception e) {
            Log.w(logTag, "createZone failed: " + e.getMessage());
        }
    }

    /** Removes all zones from the map and forgets their breach state. */
    public void clearZones() {
        // Each removal is tried on its own so one failure does not stop the rest. breachedKeys is
        // cleared in full, self-zone keys included, so a drone still inside the self-zone alerts
        // again on the next check.
        for (DrawingCircle c : zones) {
            try {
                zoneGroup.g(c);
            } catch (Exception ignored) {
            }
        }
        zones.clear();
        breachedKeys.clear();
    }

    /** Number of active manual zones. */
    public int getZoneCount() {
        return zones.size();
    }

    /**
     * Re-syncs the self-zone to the device's current position, radius, and the
     * {@code cuas_self_zone} pref.
     */
    public void updateSelfZone() {
        boolean enabled = PluginPrefs.getPrefs(context)
                .getBoolean("cuas_self_zone", false);
        GeoPoint self = enabled ? getSelfPoint() : null;
        // When the pref is off or there is no fix, the circle and its breach keys are dropped, and
        // this method returns with nothing else done.
        if (self == null) {
            if (selfZone != null) {
                try {
                    zoneGroup.g(selfZone);
                } catch (Exception ignored) {
                }
                // With its keys gone, a drone that is inside when the self-zone comes back alerts
                // again.
                removeBreachKeys(selfZone.getUID());
                selfZone = null;
            }
            return;
        }
        double radius = getZoneRadiusMeters();
        if (selfZone == null) {
            // The fixed UID keeps this zone's breach keys valid while the zone moves, so a drone
            // that stays inside as the zone follows the device is not alerted again.
            selfZone = new DrawingCircle(mapView, "dars-cuas-self");
            selfZone.setTitle("CUAS Zone (follows me)");
            selfZone.setColor(Color.RED);
            selfZone.setFillColor(Color.argb(30, 255, 0, 0));
            zoneGroup.d(selfZone);
        }
        // Only touch the radius when it changed.
        selfZone.setCenterPoint(GeoPointMetaData.wrap(self));
        if (selfZone.getRadius() != radius) {
            selfZone.setRadius(radius);
        }
    }

    /** Drops every breach-state entry tied to the given zone UID. */
    private void removeBreachKeys(String zoneUid) {
        // An explicit Iterator.remove is used because removing from the set inside a for-each loop
        // would throw ConcurrentModificationException.
        Iterator<String> it = breachedKeys.iterator();
        while (it.hasNext()) {
            String k = it.next();
            // Keys are "<address>|<zoneUid>": a zone match is the trailing "|<uid>".
            if (k.endsWith("|" + zoneUid)) it.remove();
        }
    }

    /** The MAC identifier when known, else the synthetic {@code Drone-…} identifier. */
    private static String describeDrone(AircraftObject ac) {
        String mac = ac.getIdentityString();
        // With no MAC, address 0x2a gives "Drone-2A"; Long.toHexString prints the address as
        // unsigned hex.
        return mac != null ? mac : "Drone-" + Long.toHexString(ac.getAddress()).toUpperCase(Locale.US);
    }

    /**
     * Tests {@code aircraft} against every zone. On the first crossing into a zone
     * fires the alarm; while it stays inside no further alert fires; once it leaves,
     * the breach state clears so a re-entry alarms again.
     *
     * @param aircraft current aircraft snapshot (may be null or empty)
     */
    public void checkDrones(Collection<AircraftObject> aircraft) {
        // Evaluate both the manual zones and the (optional) self-zone.
        List<DrawingCircle> evalZones = new ArrayList<>(zones);
        // The self-zone is added to a copy, so the zones list itself never changes here.
        if (selfZone != null) evalZones.add(selfZone);
        // With no zones, or with null or empty input, the method returns without touching breach
        // state, so pairs stay marked until a later check sees the drone outside.
        if (evalZones.isEmpty() || aircraft == null || aircraft.isEmpty()) return;

        // Read once per check, and true when the pref is absent.
        boolean autoHostile = PluginPrefs.getPrefs(context).getBoolean(
                "cuas_auto_hostile", true);

        for (AircraftObject ac : aircraft) {
            Location2 loc = ac.getLocation();
            // Drones with no location, or with either coordinate exactly 0, are skipped and their
            // breach entries are left unchanged.
            if (loc == null || loc.getLatitude() == 0 || loc.getLongitude() == 0) continue;
            GeoPoint dronePoint = new GeoPoint(loc.getLatitude(), loc.getLongitude());
            for (DrawingCircle zone : evalZones) {
                GeoPoint zoneCenter = zone.getCenterPoint();
                double dist = GeoCalculations.distanceTo(zoneCenter, dronePoint);
                double radius = zone.getRadius();
                // Address 42 checked against a zone with UID u gives the key "42|u", the format
                // that removeBreachKeys matches on.
                String key = ac.getAddress() + "|" + zone.getUID();
                // A distance equal to the radius counts as inside, so with a radius of 1000 a
                // drone at 1000 m triggers the breach.
                if (dist <= radius) {
                    // Set.add returns false when the key is already present, so handleBreach runs
                    // only when a drone moves from outside to inside; the remove on exit re-arms
                    // the alert.
                    if (breachedKeys.add(key)) {
                        handleBreach(ac, autoHostile);
                    }
                } else {
                    breachedKeys.remove(key);
                }
            }
        }
    }

    /** Fires the notification, alert sound, optional hostile auto-tag — once per entry. */
    private void handleBreach(AircraftObject ac, boolean autoHostile) {
        String droneName = describeDrone(ac);
        Log.w(logTag, "CUAS BREACH: " + droneName);

        // Audible alert.
        AudioAlerts.playBreachAlert(context);

        // Opt-in team GeoChat alert (off by default).
        Location2 st = ac.getLocation();
        // This needs both a non-null status and the geochat_alerts pref; altitude is passed
        // through as is, and droneAlert leaves it out of the text when it is not valid.
        if (st != null && PluginPrefs.getPrefs(context).getBoolean("geochat_alerts", false)) {
            TeamAlertNotifier.droneAlert("⚠ DRONE IN CUAS ZONE", droneName, st.getLatitude(), st.getLongitude(), st.getAltitude());
        }

        // Operator notification.
        try {
            // The address is masked to its low 31 bits and XORed with a fixed 31-bit constant, so
            // the id is never negative and drones that differ in those bits get different ids.
            int id = (int) (0x43554153L ^ (ac.getAddress() & 0x7FFFFFFFL)); // "CUAS" in ASCII
            Intent intent = new Intent(DroneIDDropDownReceiver.ACTION_SHOW_PLUGIN);
            af.a().a(id, com.galdetix.app.m.h.team_human,
                    "⚠ DRONE IN CUAS ZONE", droneName,
                    droneName + " entered a protected zone",
                    intent, true);
        } catch (Exception e) {
            Log.w(logTag, "breach notify failed: " + e.getMessage());
        }

        // Auto-tag the drone hostile.
        if (autoHostile) {
            String mac = ac.getIdentityString();
            if (mac != null) {
                AffiliationResolver.setAffiliation(context, mac, Affiliation.HOSTILE);
            }
        }
    }

    /** Removes all zones and drops the global reference. */
    public void dispose() {
        clearZones();
        try {
            mapView.getRootGroup().b(zoneGroup);
        } catch (Exception ignored) {
        }
        // The identity check leaves a newer instance registered when an older one is disposed.
        if (instance == this) instance = null;
    }
}

/*
 * Toggles, per drone address, an object built by k.a between the self marker and the map item whose
 * id is "drone-" followed by the address. Live objects sit in a static concurrent map keyed by
 * address, and isActive consults only that map. toggleRangeBearing returns true only when it has
 * just created and stored an object; removeRangeBearing drops an entry without creating one.
 */
package talvator.dars;

import android.widget.Toast;

import com.galdetix.android.maps.MapView;
import com.galdetix.android.maps.ak;
import com.galdetix.android.maps.am;
import com.galdetix.android.maps.ar;
import com.galdetix.android.maps.ay;
import com.galdetix.android.toolbars.k;
import com.galdetix.coremap.log.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * R&amp;B (Range &amp; Bearing) line from the self marker to a drone marker,
 * toggled per drone.
 */
public final class DroneRangeBearing {
    private static final String LOG_TAG = "DroneID.Rab";
    private static final Map<Long, k> rangeBearingTools = new ConcurrentHashMap<>();
    private DroneRangeBearing() {}

    public static boolean toggleRangeBearing(long address) {
        MapView mapView      = MapView.getMapView();
        // Removing first means an existing entry always turns off, even if removeFromGroup throws,
        // and the call reports false.
        k rab  = rangeBearingTools.remove(address);
        if (rab != null) {
            try { rab.removeFromGroup(); } catch (Exception ignored) {}
            return false;
        }
        ar selfMarker = mapView.getSelfMarker();
        am   droneMarker = mapView.a("drone-" + address);
        // A missing self marker, or an item that is not an ay, shows a toast and stores nothing.
        if (selfMarker == null || !(droneMarker instanceof ay)) {
            Toast.makeText(mapView.getContext(),
                    "Drone marker not on map", Toast.LENGTH_SHORT).show();
            return false;
        }
        try {
            k tool = k.a(
                    "dars-rab-" + address, selfMarker, (ay) droneMarker, true);
            tool.setVisible(true);
            // The object is attached under the root group's "Range & Bearing" lookup only when it
            // has no group yet, and it is stored even when that lookup returns null.
            if (tool.getGroup() == null) {
                ak root = mapView.getRootGroup().c(
                        "Range & Bearing");
                if (root != null) root.d(tool);
            }
            rangeBearingTools.put(address, tool);
            return true;
        } catch (Exception e) {
            Log.w(LOG_TAG, "R&B toggle failed: " + e.getMessage());
            return false;
        }
    }

    public static boolean isActive(long address) {
        return rangeBearingTools.containsKey(address);
    }

    public static void removeRangeBearing(long address) {
        k rab = rangeBearingTools.remove(address);
        if (rab != null) {
            try { rab.removeFromGroup(); } catch (Exception ignored) {}
        }
    }
}

/*
 * Pans the map to the operator of a drone, given the drone's address: the operator marker
 * "operator-<address>" that DroneMapManager draws once an operator position has been received.
 */
package talvator.dars;

import com.galdetix.android.maps.MapView;
import com.galdetix.android.maps.am;
import com.galdetix.android.maps.ay;

/** Finds a drone's pilot on the map. */
public final class PilotLocator {

    private PilotLocator() {
    }

    /** Centres the map on the operator of that address; false when its position is unknown. */
    public static boolean locatePilot(long address) {
        MapView mapView = MapView.getMapView();
        if (mapView == null) return false;
        am operator = mapView.a("operator-" + address);
        if (!(operator instanceof ay)) return false;
        mapView.getMapController().panTo(((ay) operator).getPoint(), true);
        return true;
    }
}

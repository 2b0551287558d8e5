/*
 * Stand-in for the host app: the map view. The host's activity creates one and it is then the
 * map the plug-in finds through getMapView(). It holds the root map group (with the self
 * marker and the "Range & Bearing" group in it), the map centre, the layers of each render
 * stack and named host components such as the root layout widget.
 */
package com.galdetix.android.maps;

import android.content.Context;
import android.view.View;

import com.galdetix.android.widgets.y;
import com.galdetix.coremap.maps.coords.GeoPoint;
import com.galdetix.coremap.maps.coords.GeoPointMetaData;
import com.galdetix.map.layer.Layer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapView extends View {

    /** The render stacks that hold layers. */
    public enum a {
        e
    }

    private static volatile MapView mapView;

    private final ak rootGroup = new q("Root");
    private final ar selfMarker;
    private final Map<String, Object> components = new ConcurrentHashMap<>();
    private final Map<a, List<Layer>> layers = new EnumMap<>(a.class);
    private final MapController controller = new MapController();
    private volatile GeoPoint center = new GeoPoint(0, 0);

    /** Made by the host's activity; the newest one is the map the plug-in gets. */
    public MapView(Context context) {
        super(context);
        selfMarker = new ar(new GeoPoint(0, 0), "SELF-" + context.getPackageName());
        selfMarker.setType("a-f-G-U-C");
        rootGroup.d(selfMarker);
        rootGroup.a(new q("Range & Bearing"));
        components.put("rootLayoutWidget", new y());
        for (a stack : a.values()) layers.put(stack, new CopyOnWriteArrayList<>());
        mapView = this;
    }

    public static MapView getMapView() {
        return mapView;
    }

    public ak getRootGroup() {
        return rootGroup;
    }

    /** This device's own marker. */
    public ar getSelfMarker() {
        return selfMarker;
    }

    /** This device's callsign, kept in the self marker's callsign meta. */
    public String getDeviceCallsign() {
        return selfMarker.getMetaString("callsign", null);
    }

    /** Finds the item with the given uid anywhere under the root group. */
    public am a(final String uid) {
        final am[] found = new am[1];
        rootGroup.a(new ak.a() {
            @Override
            public boolean a(am item) {
                if (uid.equals(item.getUID())) {
                    found[0] = item;
                    return true;
                }
                return false;
            }
        });
        return found[0];
    }

    /** A named host component, e.g. "rootLayoutWidget"; null when there is none. */
    public Object b(String name) {
        return components.get(name);
    }

    /** The layers of the given render stack. */
    public List<Layer> c(a stack) {
        return new ArrayList<>(layers.get(stack));
    }

    public GeoPointMetaData getCenterPoint() {
        return GeoPointMetaData.wrap(center);
    }

    public MapController getMapController() {
        return controller;
    }

    /** Moves the map. */
    public class MapController {
        /** Centres the map on the point. */
        public void panTo(GeoPoint point, boolean animate) {
            center = point;
        }
    }
}

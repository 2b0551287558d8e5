/*
 * Stand-in for the host app: one drawn line.
 */
package com.galdetix.android.drawing.mapItems;

import com.galdetix.android.maps.be;
import com.galdetix.coremap.maps.coords.GeoPoint;

public class c extends be {

    private final GeoPoint[] points;

    public c(String uid, GeoPoint[] points) {
        super(uid);
        this.points = points.clone();
    }

    @Override
    public GeoPoint[] getPoints() {
        return points.clone();
    }
}

/*
 * Stand-in for the host app: a list of points held by a drawn shape.
 */
package com.galdetix.android.maps;

import com.galdetix.coremap.maps.coords.GeoPoint;

public class u {

    private final GeoPoint[] points;

    public u(GeoPoint[] points) {
        this.points = points.clone();
    }

    public GeoPoint[] getPoints() {
        return points.clone();
    }
}

/*
 * Stand-in for the host app: a map item placed at one point.
 */
package com.galdetix.android.maps;

import com.galdetix.coremap.maps.coords.GeoPoint;

public abstract class ay extends am {

    private volatile GeoPoint point;

    protected ay(GeoPoint point, String uid) {
        super(uid);
        this.point = point;
    }

    public GeoPoint getPoint() {
        return point;
    }

    public void setPoint(GeoPoint point) {
        this.point = point;
    }
}

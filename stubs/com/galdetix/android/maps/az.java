/*
 * Stand-in for the host app: a polyline. Style bit 0x4 marks it closed.
 */
package com.galdetix.android.maps;

import com.galdetix.coremap.maps.coords.GeoPoint;

public class az extends be {

    private volatile GeoPoint[] points = new GeoPoint[0];
    private volatile double strokeWeight = 1.0;
    private volatile int style;

    public az(String uid) {
        super(uid);
    }

    public void setStrokeWeight(double strokeWeight) {
        this.strokeWeight = strokeWeight;
    }

    public void setPoints(GeoPoint[] points) {
        this.points = points.clone();
    }

    @Override
    public GeoPoint[] getPoints() {
        return points.clone();
    }

    public int getStyle() {
        return style;
    }
}

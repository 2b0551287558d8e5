/*
 * Stand-in for the host app: a shape on the map, drawn through its points with a stroke colour.
 */
package com.galdetix.android.maps;

import com.galdetix.coremap.maps.coords.GeoPoint;

public abstract class be extends am {

    private volatile int strokeColor = 0xFFFFFFFF;

    protected be(String uid) {
        super(uid);
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
    }

    /** The shape's outline. */
    public abstract GeoPoint[] getPoints();
}

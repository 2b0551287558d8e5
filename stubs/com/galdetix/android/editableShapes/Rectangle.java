/*
 * Stand-in for the host app: a drawn rectangle, given by its corners.
 */
package com.galdetix.android.editableShapes;

import com.galdetix.android.maps.be;
import com.galdetix.coremap.maps.coords.GeoPoint;

public class Rectangle extends be {

    private final GeoPoint[] corners;

    public Rectangle(String uid, GeoPoint[] corners) {
        super(uid);
        this.corners = corners.clone();
    }

    @Override
    public GeoPoint[] getPoints() {
        return corners.clone();
    }
}

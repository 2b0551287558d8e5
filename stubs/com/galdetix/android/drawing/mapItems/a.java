/*
 * Stand-in for the host app: a drawn closed shape, whose outline b() gives.
 */
package com.galdetix.android.drawing.mapItems;

import com.galdetix.android.maps.be;
import com.galdetix.android.maps.u;
import com.galdetix.coremap.maps.coords.GeoPoint;

public class a extends be {

    private final u outline;

    public a(String uid, u outline) {
        super(uid);
        this.outline = outline;
    }

    /** The shape's outline. */
    public u b() {
        return outline;
    }

    @Override
    public GeoPoint[] getPoints() {
        return outline.getPoints();
    }
}

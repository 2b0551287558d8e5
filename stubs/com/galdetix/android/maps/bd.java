/*
 * Stand-in for the host app: a field-of-view sector drawn from a marker, given by an azimuth, an
 * opening angle and a range, with a fill alpha.
 */
package com.galdetix.android.maps;

import com.galdetix.coremap.maps.coords.GeoCalculations;
import com.galdetix.coremap.maps.coords.GeoPoint;

public class bd extends be {

    private final ar origin;
    private volatile double azimuth;
    private volatile double fov;
    private volatile double range;
    private volatile float fillAlpha = 1f;

    public bd(String uid, ar origin) {
        super(uid);
        this.origin = origin;
    }

    /** Sets the fill alpha, 0 to 1. */
    public void a(float fillAlpha) {
        this.fillAlpha = fillAlpha;
    }

    /** Sets the azimuth (degrees), opening angle (degrees) and range (metres). */
    public void a(int azimuth, float fov, float range) {
        this.azimuth = azimuth;
        this.fov = fov;
        this.range = range;
    }

    /** The wedge: the origin, then the arc from one edge to the other. */
    @Override
    public GeoPoint[] getPoints() {
        GeoPoint o = origin.getPoint();
        if (o == null) return new GeoPoint[0];
        final int steps = 12;
        GeoPoint[] pts = new GeoPoint[steps + 2];
        pts[0] = o;
        for (int i = 0; i <= steps; i++) {
            double brg = azimuth - fov / 2 + fov * i / steps;
            pts[i + 1] = GeoCalculations.pointAtDistance(o, brg, range);
        }
        return pts;
    }
}

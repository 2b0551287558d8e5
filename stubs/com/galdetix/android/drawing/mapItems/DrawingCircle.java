/*
 * Stand-in for the host app: a drawn circle, a centre and a radius in metres, with a stroke and
 * a fill colour.
 */
package com.galdetix.android.drawing.mapItems;

import com.galdetix.android.maps.MapView;
import com.galdetix.android.maps.be;
import com.galdetix.coremap.maps.coords.GeoCalculations;
import com.galdetix.coremap.maps.coords.GeoPoint;
import com.galdetix.coremap.maps.coords.GeoPointMetaData;

public class DrawingCircle extends be {

    private final MapView mapView;
    private volatile GeoPointMetaData center;
    private volatile double radius;
    private volatile int fillColor;

    public DrawingCircle(MapView mapView, String uid) {
        super(uid);
        this.mapView = mapView;
    }

    public void setCenterPoint(GeoPointMetaData center) {
        this.center = center;
    }

    public GeoPoint getCenterPoint() {
        GeoPointMetaData c = center;
        return c == null ? null : c.get();
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public double getRadius() {
        return radius;
    }

    /** Sets the stroke colour. */
    public void setColor(int color) {
        setStrokeColor(color);
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    /** The circle's outline, 36 points. */
    @Override
    public GeoPoint[] getPoints() {
        GeoPoint c = getCenterPoint();
        if (c == null) return new GeoPoint[0];
        GeoPoint[] pts = new GeoPoint[36];
        for (int i = 0; i < pts.length; i++) {
            pts[i] = GeoCalculations.pointAtDistance(c, i * 10.0, radius);
        }
        return pts;
    }
}

/*
 * Stand-in for the host app: a GeoPoint wrapped with where it came from.
 */
package com.galdetix.coremap.maps.coords;

public class GeoPointMetaData {

    private final GeoPoint point;

    private GeoPointMetaData(GeoPoint point) {
        this.point = point;
    }

    public static GeoPointMetaData wrap(GeoPoint point) {
        return new GeoPointMetaData(point);
    }

    public GeoPoint get() {
        return point;
    }

    @Override
    public String toString() {
        return String.valueOf(point);
    }
}

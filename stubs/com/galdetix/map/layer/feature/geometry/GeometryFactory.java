/*
 * Stand-in for the host app: makes geometries.
 */
package com.galdetix.map.layer.feature.geometry;

public final class GeometryFactory {

    private GeometryFactory() {
    }

    /** The envelope as a closed polygon. */
    public static Geometry a(Envelope e) {
        return new Polygon(new LineString(new double[] {
                e.minX, e.minY, e.maxX, e.minY, e.maxX, e.maxY, e.minX, e.maxY, e.minX, e.minY}));
    }
}

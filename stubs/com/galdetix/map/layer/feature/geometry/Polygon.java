/*
 * Stand-in for the host app: a polygon geometry, given by its exterior ring.
 */
package com.galdetix.map.layer.feature.geometry;

public class Polygon extends Geometry {

    private final LineString exteriorRing;

    public Polygon(LineString exteriorRing) {
        this.exteriorRing = exteriorRing;
    }

    public LineString getExteriorRing() {
        return exteriorRing;
    }
}

/*
 * Stand-in for the host app: a geometry made of other geometries.
 */
package com.galdetix.map.layer.feature.geometry;

import java.util.ArrayList;
import java.util.List;

public class GeometryCollection extends Geometry {

    private final List<Geometry> geometries;

    public GeometryCollection(List<Geometry> geometries) {
        this.geometries = new ArrayList<>(geometries);
    }

    public Iterable<Geometry> getGeometries() {
        return new ArrayList<>(geometries);
    }
}

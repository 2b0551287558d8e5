/*
 * Stand-in for the host app: one feature of a feature store: an id, a name, a geometry and a
 * style.
 */
package com.galdetix.map.layer.feature;

import com.galdetix.map.layer.feature.geometry.Geometry;
import com.galdetix.map.layer.feature.style.Style;

public class Feature {

    private final long id;
    private final String name;
    private final Geometry geometry;
    private final Style style;

    public Feature(long id, String name, Geometry geometry, Style style) {
        this.id = id;
        this.name = name;
        this.geometry = geometry;
        this.style = style;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public Style getStyle() {
        return style;
    }
}

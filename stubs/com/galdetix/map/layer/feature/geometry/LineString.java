/*
 * Stand-in for the host app: a line geometry, its points given as x, y pairs.
 */
package com.galdetix.map.layer.feature.geometry;

public class LineString extends Geometry {

    private final double[] xy;

    public LineString(double[] xy) {
        this.xy = xy.clone();
    }

    public int getNumPoints() {
        return xy.length / 2;
    }

    public double getX(int i) {
        return xy[2 * i];
    }

    public double getY(int i) {
        return xy[2 * i + 1];
    }
}

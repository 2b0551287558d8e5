/*
 * Stand-in for the host app: terrain elevation lookups over the host's elevation data. It holds
 * the areas its caller loads, each a rectangle (south, west, north, east in degrees) of flat
 * ground at one height above the ellipsoid; the last loaded area that covers a point answers for
 * it, and a point outside every area is NaN (unknown).
 */
package com.galdetix.map.elevation;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ElevationManager {

    /** Options of a lookup. */
    public static class b {
        public int e;
    }

    /** The loaded areas, in loading order: south, west, north, east, height. */
    private static final List<double[]> AREAS = new CopyOnWriteArrayList<>();

    private ElevationManager() {
    }

    /** Loads an area of ground at the given height (HAE, metres). */
    public static void load(double south, double west, double north, double east, double hae) {
        AREAS.add(new double[] {south, west, north, east, hae});
    }

    /** The terrain elevation (HAE, metres) at the position; NaN when unknown. */
    public static double a(double latitude, double longitude, b options) {
        for (int i = AREAS.size() - 1; i >= 0; i--) {
            double[] area = AREAS.get(i);
            if (latitude >= area[0] && longitude >= area[1] && latitude <= area[2] && longitude <= area[3]) {
                return area[4];
            }
        }
        return Double.NaN;
    }
}

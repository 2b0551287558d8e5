/*
 * Stand-in for the host app: terrain elevation lookups. No elevation data is loaded here, so
 * every lookup answers NaN (unknown).
 */
package com.galdetix.map.elevation;

public final class ElevationManager {

    /** Options of a lookup. */
    public static class b {
        public int e;
    }

    private ElevationManager() {
    }

    /** The terrain elevation (HAE, metres) at the position; NaN when unknown. */
    public static double a(double latitude, double longitude, b options) {
        return Double.NaN;
    }
}

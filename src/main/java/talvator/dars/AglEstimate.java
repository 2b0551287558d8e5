/*
 * Estimates a drone's height above the ground under it from what the drone broadcasts and the
 * terrain model. A height the drone gives above ground is taken as it is; otherwise the GNSS
 * (geodetic) altitude minus the terrain under the drone; otherwise the height above take-off plus
 * the terrain at the take-off point (the operator's position stands in for it) minus the terrain
 * under the drone. Each result says which of these it used and how far to trust it, or, when none
 * was possible, why.
 */
package talvator.dars;

/**
 * Height-above-ground estimate for one drone position.
 */
public final class AglEstimate {

    private AglEstimate() {}

    /** Remote ID sends -1000 m for an unknown altitude or height. */
    private static final double MISSING_ALTITUDE = -1000.0;

    /** Terrain elevation (HAE, metres) at a position, or null where none is known. */
    public interface ElevationSampler {
        Double sampleElevation(double latitude, double longitude);
    }

    /** Where an estimate came from. */
    public enum AglSource {
        DRONE_REPORTED_AGL,
        GNSS_MINUS_TERRAIN,
        TAKEOFF_DEM
    }

    /** How far an estimate can be trusted. */
    public enum AglAccuracy {
        HIGH,
        MEDIUM,
        LOW
    }

    /** Why no estimate could be made. */
    public enum AglUnavailableReason {
        NO_HEIGHT,
        NO_TERRAIN,
        NO_TAKEOFF_POINT
    }

    /** An estimate, or the reason there is none (valid false, aglMeters NaN). */
    public static final class AglResult {
        public final boolean valid;
        public final double aglMeters;
        public final AglSource source;
        public final AglAccuracy accuracy;
        public final AglUnavailableReason reason;

        private AglResult(boolean valid, double aglMeters, AglSource source,
                          AglAccuracy accuracy, AglUnavailableReason reason) {
            this.valid = valid;
            this.aglMeters = aglMeters;
            this.source = source;
            this.accuracy = accuracy;
            this.reason = reason;
        }

        static AglResult of(double aglMeters, AglSource source, AglAccuracy accuracy) {
            return new AglResult(true, aglMeters, source, accuracy, null);
        }

        static AglResult unavailable(AglUnavailableReason reason) {
            return new AglResult(false, Double.NaN, null, null, reason);
        }
    }

    /** True for NaN and for the Remote ID "unknown" altitude (-1000 m, or anything at or below -999). */
    public static boolean isMissing(double altitudeMeters) {
        return Double.isNaN(altitudeMeters) || altitudeMeters <= MISSING_ALTITUDE + 1.0;
    }

    /**
     * @param heightMeters   the broadcast height, above ground or above take-off
     * @param heightIsAgl    true when heightMeters is above ground
     * @param latitude       drone position
     * @param longitude      drone position
     * @param operatorLat    operator position (0 when unknown), taken as the take-off point
     * @param operatorLon    operator position (0 when unknown)
     * @param geodeticAltitude the broadcast GNSS altitude (HAE)
     * @param terrain        terrain lookup
     */
    public static AglResult estimate(double heightMeters, boolean heightIsAgl,
                                     double latitude, double longitude,
                                     double operatorLat, double operatorLon,
                                     double geodeticAltitude, ElevationSampler terrain) {
        boolean hasHeight = !isMissing(heightMeters);
        if (heightIsAgl && hasHeight) {
            return AglResult.of(heightMeters, AglSource.DRONE_REPORTED_AGL, AglAccuracy.HIGH);
        }
        boolean hasGeodetic = !isMissing(geodeticAltitude);
        boolean fromTakeoff = !heightIsAgl && hasHeight;
        if (!hasGeodetic && !fromTakeoff) {
            return AglResult.unavailable(AglUnavailableReason.NO_HEIGHT);
        }
        Double ground = terrain.sampleElevation(latitude, longitude);
        if (ground == null) {
            return AglResult.unavailable(AglUnavailableReason.NO_TERRAIN);
        }
        if (hasGeodetic) {
            return AglResult.of(geodeticAltitude - ground, AglSource.GNSS_MINUS_TERRAIN,
                    AglAccuracy.MEDIUM);
        }
        if (operatorLat == 0.0 && operatorLon == 0.0) {
            return AglResult.unavailable(AglUnavailableReason.NO_TAKEOFF_POINT);
        }
        Double takeoffGround = terrain.sampleElevation(operatorLat, operatorLon);
        if (takeoffGround == null) {
            return AglResult.unavailable(AglUnavailableReason.NO_TERRAIN);
        }
        return AglResult.of(heightMeters + takeoffGround - ground, AglSource.TAKEOFF_DEM,
                AglAccuracy.LOW);
    }
}

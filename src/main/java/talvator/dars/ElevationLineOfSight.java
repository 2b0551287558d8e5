/*
 * Checks whether terrain blocks the straight line from a start point to a target, using ATAK
 * elevation lookups. sampleElevation turns every failed or invalid lookup into NaN, and
 * elevationResolver passes the same lookups to AglEstimate as null. lineOfSight samples the ground
 * under the target, gets a clearance estimate, may rebuild the target altitude from these, and
 * then walks the line comparing terrain with a straight line between the two heights. The result
 * object carries every step's outcome, so callers can tell "blocked" apart from "not checked".
 */
package talvator.dars;

import com.galdetix.coremap.maps.coords.GeoPoint;
import com.galdetix.map.elevation.ElevationManager;

/**
 * Terrain elevation and line-of-sight checks backed by ATAK's {@link ElevationManager}.
 */
public final class ElevationLineOfSight {

    private ElevationLineOfSight() {}

    /** Number of steps the sight line is divided into for terrain sampling. */
    private static final int SAMPLE_COUNT = 24;
    /** Metres added to the start position's altitude. */
    private static final double HEIGHT_OFFSET_METERS = 2.0;
    /** Terrain must rise more than this many metres above the sight line to block it. */
    private static final double TOLERANCE_METERS = 1.0;

    /** Query parameters for elevation lookups. */
    private static final ElevationManager.b elevationOptions = new ElevationManager.b();
    static {
        try {
            // Sets field e on the shared query options once, when the class loads; the try stops a
            // failure here from breaking class loading.
            elevationOptions.e = 1;
        } catch (Throwable ignored) {
        }
    }

    /** Terrain lookup passed to {@link AglEstimate#estimate}; yields null where no elevation is known. */
    public static final AglEstimate.ElevationSampler elevationResolver =
            (latitude, longitude) -> {
                double hae = sampleElevation(latitude, longitude);
                // Maps the NaN that sampleElevation uses for "unknown" to null for AglEstimate.
                return Double.isNaN(hae) ? null : hae;
            };

    /**
     * Terrain elevation at the given position, or {@link Double#NaN} when the
     * lookup fails or returns no valid altitude.
     */
    private static double sampleElevation(double latitude, double longitude) {
        try {
            double hae = ElevationManager.a(latitude, longitude, elevationOptions);
            // Altitudes that GeoPoint rejects, and any exception thrown by the lookup, both end as
            // NaN below.
            if (GeoPoint.isAltitudeValid(hae)) return hae;
        } catch (Throwable ignored) {
        }
        return Double.NaN;
    }

    /**
     * Combined elevation + line-of-sight result.
     */
    public static final class LineOfSightResult {
        /** True when terrain could be sampled beneath the target. */
        public final boolean hasGroundElevation;
        /** Elevation under the target, or {@link Double#NaN} when unavailable. */
        public final double groundElevation;
        /** Clearance estimate from {@link AglEstimate#estimate}. */
        public final AglEstimate.AglResult clearance;
        /** Whether the terrain between the start position and the target was checked. */
        public final boolean lineOfSightChecked;
        /** Whether the check found no terrain blocking the sight line. */
        public final boolean hasLineOfSight;
        /** Whether the altitude was recomputed from the clearance estimate and the ground elevation. */
        public final boolean altitudeDerivedFromGrid;

        /**
         * Only lineOfSight creates results, and every field is set once and never changes.
         */
        LineOfSightResult(boolean hasGround,
                          double ground,
                          AglEstimate.AglResult clearance,
                          boolean checked,
                          boolean clear,
                          boolean derivedAlt) {
            this.hasGroundElevation = hasGround;
            this.groundElevation = ground;
            this.clearance = clearance;
            this.lineOfSightChecked = checked;
            this.hasLineOfSight = clear;
            this.altitudeDerivedFromGrid = derivedAlt;
        }
    }

    /**
     * Samples the terrain under the target, estimates the clearance with
     * {@link AglEstimate#estimate} and, when a usable altitude results, samples the
     * terrain along the line from {@code start} to the target.
     *
     * @param start start position, may be null
     */
    public static LineOfSightResult lineOfSight(GeoPoint start,
                                                double targetLat, double targetLon,
                                                double geodeticAltitude,
                                                double heightMeters, boolean heightIsAgl,
                                                double operatorLat,
                                                double operatorLon) {
        double ground = sampleElevation(targetLat, targetLon);
        boolean hasGround = !Double.isNaN(ground);

        AglEstimate.AglResult clearance = AglEstimate.estimate(heightMeters, heightIsAgl,
                targetLat, targetLon, operatorLat, operatorLon, geodeticAltitude, elevationResolver);

        double effectiveAltitude = geodeticAltitude;
        boolean derivedFromGrid = false;
        // The altitude, present or missing, is replaced by clearance plus ground, for example 120
        // + 35 = 155 m, or by NaN when either is unknown. A NaN result skips the sight check.
        if (!hasGround || !clearance.valid) {
            effectiveAltitude = Double.NaN;
        } else {
            effectiveAltitude = clearance.aglMeters + ground;
            derivedFromGrid = true;
        }

        boolean checked = false, clear = false;
        // Without a start point or with a NaN target altitude, checked and clear both stay false.
        if (start != null && !Double.isNaN(effectiveAltitude)) {
            double startLat = start.getLatitude();
            double startLon = start.getLongitude();
            double startAlt = start.getAltitude();
            // An invalid start altitude is replaced with the terrain height under the start point,
            // so the check can still run.
            if (!GeoPoint.isAltitudeValid(startAlt)) {
                startAlt = sampleElevation(startLat, startLon);
            }
            if (!Double.isNaN(startAlt)) {
                startAlt += HEIGHT_OFFSET_METERS;
                checked = true;
                clear = true;
                // i runs from 1 to 23, so both end points are skipped and t = i/24; latitude and
                // longitude are interpolated linearly in degrees.
                for (int i = 1; i < SAMPLE_COUNT; i++) {
                    double t = (double) i / SAMPLE_COUNT;
                    double lat = startLat + (targetLat - startLat) * t;
                    double lon = startLon + (targetLon - startLon) * t;
                    double terrain = sampleElevation(lat, lon);
                    // For example, with a start of 100 m after the offset and a target of 220 m,
                    // at i = 6 (t = 0.25) the line is at 130 m, so terrain at 132 m blocks it and
                    // terrain at 131 m does not.
                    double chordElev = startAlt + (effectiveAltitude - startAlt) * t;
                    // Samples without terrain data are skipped.
                    if (!Double.isNaN(terrain) && terrain > chordElev + TOLERANCE_METERS) {
                        clear = false;
                        break;
                    }
                }
            }
        }

        // Ground is NaN here whenever hasGround is false.
        return new LineOfSightResult(hasGround, ground, clearance,
                checked, clear, derivedFromGrid);
    }
}

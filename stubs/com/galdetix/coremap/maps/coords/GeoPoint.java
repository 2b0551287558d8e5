/*
 * Stand-in for the host app: a WGS84 position in degrees with an optional altitude in metres
 * (NaN when unknown).
 */
package com.galdetix.coremap.maps.coords;

public class GeoPoint {

    private final double latitude;
    private final double longitude;
    private final double altitude;

    public GeoPoint(double latitude, double longitude) {
        this(latitude, longitude, Double.NaN);
    }

    public GeoPoint(double latitude, double longitude, double altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    /** A latitude in [-90, 90] and a longitude in [-180, 180], neither NaN. */
    public boolean isValid() {
        return latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180;
    }

    public boolean isAltitudeValid() {
        return isAltitudeValid(altitude);
    }

    /** An altitude is valid when it is a finite number. */
    public static boolean isAltitudeValid(double altitude) {
        return !Double.isNaN(altitude) && !Double.isInfinite(altitude);
    }

    /** Great-circle distance to the other point, in metres. */
    public double distanceTo(GeoPoint other) {
        return GeoCalculations.distanceTo(this, other);
    }

    @Override
    public String toString() {
        return latitude + ", " + longitude + (isAltitudeValid() ? ", " + altitude : "");
    }
}

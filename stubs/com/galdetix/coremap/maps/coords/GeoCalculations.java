/*
 * Stand-in for the host app: distances, bearings and offsets on a sphere of the WGS84 mean
 * radius (haversine).
 */
package com.galdetix.coremap.maps.coords;

public final class GeoCalculations {

    private static final double EARTH_RADIUS_M = 6371008.8;

    private GeoCalculations() {
    }

    /** Great-circle distance between the two points, in metres. */
    public static double distanceTo(GeoPoint from, GeoPoint to) {
        double lat1 = Math.toRadians(from.getLatitude());
        double lat2 = Math.toRadians(to.getLatitude());
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(to.getLongitude() - from.getLongitude());
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }

    /** Initial bearing from the first point to the second, in degrees [0, 360). */
    public static double bearingTo(GeoPoint from, GeoPoint to) {
        double lat1 = Math.toRadians(from.getLatitude());
        double lat2 = Math.toRadians(to.getLatitude());
        double dLon = Math.toRadians(to.getLongitude() - from.getLongitude());
        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
        double deg = Math.toDegrees(Math.atan2(y, x));
        return (deg + 360.0) % 360.0;
    }

    /** The point the given distance away along the given bearing (degrees). */
    public static GeoPoint pointAtDistance(GeoPoint from, double azimuthDeg, double meters) {
        double lat1 = Math.toRadians(from.getLatitude());
        double lon1 = Math.toRadians(from.getLongitude());
        double brg = Math.toRadians(azimuthDeg);
        double d = meters / EARTH_RADIUS_M;
        double lat2 = Math.asin(Math.sin(lat1) * Math.cos(d)
                + Math.cos(lat1) * Math.sin(d) * Math.cos(brg));
        double lon2 = lon1 + Math.atan2(Math.sin(brg) * Math.sin(d) * Math.cos(lat1),
                Math.cos(d) - Math.sin(lat1) * Math.sin(lat2));
        double lonDeg = ((Math.toDegrees(lon2) + 540.0) % 360.0) - 180.0;
        return new GeoPoint(Math.toDegrees(lat2), lonDeg, from.getAltitude());
    }
}

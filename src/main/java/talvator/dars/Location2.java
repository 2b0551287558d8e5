/*
 * The Remote ID Location/Vector message (ASTM F3411 message type 1): operational status, the
 * aircraft position, its three altitudes, track, speeds, accuracies and the time of the fix.
 * Unknown values keep the standard's "no value" readings: 0 for latitude and longitude, -1000 m
 * for the altitudes, 361 degrees for the direction, 255 m/s for the ground speed and 63 m/s for
 * the vertical speed. The *AsString formatters give the unknown text from the resources.
 */
package talvator.dars;

import android.content.res.Resources;

import com.galdetix.android.droneid.R;

import java.util.Locale;

public class Location2 extends VersionedStatus {

    /** Operational status in the order of its codes (0 to 4). */
    public enum DroneStatus {
        Undeclared, Ground, Airborne, Emergency, Remote_ID_System_Failure
    }

    /** What the height is measured from: code 0 the take-off point, code 1 the ground. */
    public enum HeightType {
        Takeoff, Ground
    }

    private DroneStatus status = DroneStatus.Undeclared;
    private HeightType heightType = HeightType.Takeoff;
    private double direction = 361;
    private double horizontalSpeed = 255;
    private double verticalSpeed = 63;
    private double latitude;
    private double longitude;
    double pressureAltitude = -1000;
    private double altitude = -1000;
    private double height = -1000;
    int horizontalAccuracy;
    int verticalAccuracy;
    int baroAccuracy;
    int speedAccuracy;
    /** Seconds; the decoder gives seconds after the full hour, NaN when unknown. */
    private double timestamp = Double.NaN;
    /** Tenths of a second, 0 when unknown. */
    int timeAccuracy;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /** Geodetic (WGS-84 ellipsoid) altitude in metres, -1000 when unknown. */
    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public double getAltitudeGeo() {
        return altitude;
    }

    public double getGeodeticAltitude() {
        return altitude;
    }

    /** The reference the geodetic altitude is given in. */
    public String getAltitudeUnit() {
        return "HAE";
    }

    public double getPressureAltitude() {
        return pressureAltitude;
    }

    /** Height above the take-off point or the ground (see getHeightReference), -1000 when unknown. */
    public double getHeightMeters() {
        return height;
    }

    public double getAltitudeAgl() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public HeightType getHeightReference() {
        return heightType;
    }

    public void setHeightType(int code) {
        heightType = code == 1 ? HeightType.Ground : HeightType.Takeoff;
    }

    public DroneStatus getStatus() {
        return status;
    }

    public DroneStatus getStatusValue() {
        return status;
    }

    /** Codes outside 0 to 4 (the reserved ones) read as Undeclared. */
    public void setStatus(int code) {
        status = code >= 0 && code < DroneStatus.values().length
                ? DroneStatus.values()[code] : DroneStatus.Undeclared;
    }

    /** Track over ground in degrees clockwise from true north, 361 when unknown. */
    public double getDirection() {
        return direction;
    }

    public double getHeading() {
        return direction;
    }

    public void setDirection(double direction) {
        this.direction = direction;
    }

    /** Ground speed in m/s, 255 when unknown. */
    public double getSpeed() {
        return horizontalSpeed;
    }

    public double getSpeedMs() {
        return horizontalSpeed;
    }

    public double getHorizontalSpeed() {
        return horizontalSpeed;
    }

    public void setHorizontalSpeed(double speed) {
        horizontalSpeed = speed;
    }

    /** Vertical speed in m/s, up positive, 63 when unknown. */
    public double getVerticalSpeed() {
        return verticalSpeed;
    }

    public void setVerticalSpeed(double speed) {
        verticalSpeed = speed;
    }

    public void setTimestamp(double seconds) {
        timestamp = seconds;
    }

    /** Accuracy code of the geodetic altitude (0 unknown, 1 to 6). */
    public int getVerticalAccuracy() {
        return verticalAccuracy;
    }

    /** Accuracy code of the pressure altitude, read the same way as the vertical one. */
    public int getBaroAccuracy() {
        return baroAccuracy;
    }

    public String getLatitudeAsString(Resources res) {
        return latitude == 0 && longitude == 0 ? res.getString(R.string.unknown)
                : String.format(Locale.US, "%.7f", latitude);
    }

    public String getLongitudeAsString(Resources res) {
        return latitude == 0 && longitude == 0 ? res.getString(R.string.unknown)
                : String.format(Locale.US, "%.7f", longitude);
    }

    public String getDirectionAsString(Resources res) {
        return direction < 0 || direction > 360 ? res.getString(R.string.unknown)
                : String.format(Locale.US, "%.0f°", direction);
    }

    /** Codes 1 to 12: 18.52 km, 7.408 km, 3.704 km, 1852 m, 926 m, 555.6 m, 185.2 m, 92.6 m, 30 m, 10 m, 3 m, 1 m. */
    public String getHorizontalAccuracyAsString(Resources res) {
        final String[] limits = {"18.52 km", "7.408 km", "3.704 km", "1852 m", "926 m", "555.6 m",
                "185.2 m", "92.6 m", "30 m", "10 m", "3 m", "1 m"};
        return horizontalAccuracy >= 1 && horizontalAccuracy <= 12
                ? "< " + limits[horizontalAccuracy - 1] : res.getString(R.string.unknown);
    }

    /** Codes 1 to 6: 150 m, 45 m, 25 m, 10 m, 3 m, 1 m. */
    public String getVerticalAccuracyAsString(int code, Resources res) {
        final String[] limits = {"150 m", "45 m", "25 m", "10 m", "3 m", "1 m"};
        return code >= 1 && code <= 6 ? "< " + limits[code - 1] : res.getString(R.string.unknown);
    }

    /** Codes 1 to 4: 10 m/s, 3 m/s, 1 m/s, 0.3 m/s. */
    public String getSpeedAccuracyAsString(Resources res) {
        final String[] limits = {"10 m/s", "3 m/s", "1 m/s", "0.3 m/s"};
        return speedAccuracy >= 1 && speedAccuracy <= 4
                ? "< " + limits[speedAccuracy - 1] : res.getString(R.string.unknown);
    }

    public String getTimeAccuracyAsString(Resources res) {
        return timeAccuracy <= 0 ? res.getString(R.string.unknown)
                : String.format(Locale.US, "%.1f s", timeAccuracy / 10.0);
    }

    /** Minutes and seconds after the full hour, e.g. "12:34.5", or "" when unknown. */
    public String getLocationTimestampAsString() {
        if (Double.isNaN(timestamp)) {
            return "";
        }
        double inHour = timestamp % 3600;
        return String.format(Locale.US, "%02d:%04.1f", (int) (inHour / 60), inHour % 60);
    }
}

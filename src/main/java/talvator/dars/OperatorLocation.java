/*
 * The Remote ID System message (ASTM F3411 message type 4): where the operator is and how that
 * position was found, the operating area (count, radius, ceiling, floor), the EU category and
 * class of the aircraft and the time of the message. Unknown altitudes read -1000 m and an
 * unknown position 0,0.
 */
package talvator.dars;

import android.content.res.Resources;

import com.galdetix.android.droneid.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class OperatorLocation extends VersionedStatus {

    /** Operator location types by code: 0 take-off point, 1 live GNSS, 2 fixed; 3 invalid. */
    public enum OperatorLocationType {
        TakeOff, Live_GNSS, Fixed, Invalid
    }

    /** Classification types by code: 0 undeclared, 1 European Union. */
    public enum ClassificationType {
        Undeclared, EU
    }

    /** EU UA categories by code (0 to 3). */
    public enum EuCategory {
        Undeclared, Open, Specific, Certified
    }

    /** EU UA classes by code (0 to 7). */
    public enum EuClass {
        Undeclared, Class_0, Class_1, Class_2, Class_3, Class_4, Class_5, Class_6
    }

    private double latitude;
    private double longitude;
    private double altitude = -1000;
    private OperatorLocationType locationType = OperatorLocationType.Invalid;
    private ClassificationType classification = ClassificationType.Undeclared;
    EuCategory euCategory = EuCategory.Undeclared;
    EuClass euClass = EuClass.Undeclared;
    private int areaCount;
    private int areaRadius;
    double ceiling = -1000;
    double floor = -1000;
    /** Unix seconds, 0 when unknown. */
    long timestamp;

    private static <E extends Enum<E>> E byCode(E[] values, int code, E fallback) {
        return code >= 0 && code < values.length ? values[code] : fallback;
    }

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

    /** Operator geodetic altitude in metres, -1000 when unknown. */
    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public OperatorLocationType getLocationType() {
        return locationType;
    }

    public void setLocationType(int code) {
        locationType = byCode(OperatorLocationType.values(), code, OperatorLocationType.Invalid);
    }

    public ClassificationType getClassification() {
        return classification;
    }

    public void setClassification(int code) {
        classification = byCode(ClassificationType.values(), code, ClassificationType.Undeclared);
    }

    public EuCategory getEuCategory() {
        return euCategory;
    }

    public EuClass getEuClass() {
        return euClass;
    }

    void setEu(int category, int euClassCode) {
        euCategory = byCode(EuCategory.values(), category, EuCategory.Undeclared);
        euClass = byCode(EuClass.values(), euClassCode, EuClass.Undeclared);
    }

    public int getAreaCount() {
        return areaCount;
    }

    public void setAreaCount(int count) {
        areaCount = count;
    }

    /** Operating area radius in metres. */
    public int getAreaRadius() {
        return areaRadius;
    }

    public void setAreaRadius(int metres) {
        areaRadius = metres;
    }

    public double getCeiling() {
        return ceiling;
    }

    public double getFloor() {
        return floor;
    }

    public void setTimestamp(long unixSeconds) {
        timestamp = unixSeconds;
    }

    public String getOperatorLatitudeAsString(Resources res) {
        return latitude == 0 && longitude == 0 ? res.getString(R.string.unknown)
                : String.format(Locale.US, "%.7f", latitude);
    }

    public String getOperatorLongitudeAsString(Resources res) {
        return latitude == 0 && longitude == 0 ? res.getString(R.string.unknown)
                : String.format(Locale.US, "%.7f", longitude);
    }

    public String getSystemTimestampAsString(Resources res) {
        if (timestamp <= 0) {
            return res.getString(R.string.unknown);
        }
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'UTC'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(timestamp * 1000L));
    }
}

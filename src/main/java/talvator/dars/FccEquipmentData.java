/*
 * Holds the grantee, device class and description strings of one equipment record plus its
 * creation time, all fixed once built. It formats these fields for display through describe and
 * for logging through toString.
 */
package talvator.dars;

import androidx.annotation.Nullable;

/**
 * Data class representing FCC equipment authorization data.
 */
public class FccEquipmentData {
    private final String grantee;
    private final String deviceClass;
    private final String description;
    private final long timestamp;

    public FccEquipmentData(String grantee, String deviceClass, String description) {
        this.grantee = grantee;
        this.deviceClass = deviceClass;
        this.description = description;
        // The time is taken when the object is built, in epoch milliseconds, so two records made
        // from the same strings still differ here.
        this.timestamp = System.currentTimeMillis();
    }

    @Nullable
    public String getGrantee() {
        return grantee;
    }

    @Nullable
    public String getDeviceClass() {
        return deviceClass;
    }

    @Nullable
    public String getDescription() {
        return description;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Human-readable summary for display
     */
    public String describe() {
        // deviceClass never appears in this summary; for example grantee G with a null description
        // gives G, and both null gives Unknown.
        if (grantee != null && description != null)
            return grantee + " — " + description;
        if (grantee != null)
            return grantee;
        if (description != null)
            return description;
        return "Unknown";
    }

    @Override
    public String toString() {
        // Null fields print as the text null inside the quotes.
        return "FCCEquipmentData{grantee='" + grantee + "', class='" + deviceClass + "', desc='" + description + "'}";
    }

}

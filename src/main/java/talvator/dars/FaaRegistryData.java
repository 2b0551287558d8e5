/*
 * Holds one aircraft's registry details: six nullable strings set once in the constructor plus the
 * creation time, read through getters with no setters. getDisplayName and toString combine the
 * fields for display and logging.
 */
package talvator.dars;

import androidx.annotation.Nullable;

/**
 * Data class for FAA registry information.
 *
 * Thread-Safety: Immutable once created.
 */
public class FaaRegistryData {

    private final String make;
    private final String model;
    private final String serialStart;
    private final String serialEnd;
    private final String fccId;
    private final String docNumber;
    private final long   timestampMs;

    public FaaRegistryData(String make, String model, String serialStart, String serialEnd, String fccId, String docNumber) {

        this.make         = make;
        this.model        = model;
        this.serialStart  = serialStart;
        this.serialEnd    = serialEnd;
        this.fccId        = fccId;
        this.docNumber    = docNumber;
        // Stamped at construction, so getTimestamp reports when this object was built.
        this.timestampMs  = System.currentTimeMillis();
    }

    /**
     * Returns "make model", or whichever of the two is known.
     */
    public String getDisplayName() {
        // E.g. make A and model B give "A B", only model B gives "B", and neither gives null.
        if (make != null && model != null) {
            return make + " " + model;
        } else if (make != null) {
            return make;
        } else if (model != null) {
            return model;
        }
        return null;
    }

    @Nullable
    public String getDocNumber() { return docNumber; }

    @Nullable
    public String getFccId() { return fccId; }

    @Nullable
    public String getMake() { return make; }

    @Nullable
    public String getModel() { return model; }

    @Nullable
    public String getSerialEnd() { return serialEnd; }

    @Nullable
    public String getSerialStart() { return serialStart; }

    public long getTimestamp() { return timestampMs; }

    @Override
    public String toString() {
        // Null fields print as the word null, and the serial joins start and end with a dash,
        // e.g. P and 123 give P-123.
        return "FAARegistryData{make='" + make
                + "', model='" + model
                + "', serial=" + serialStart + "-" + serialEnd
                + ", fccId='" + fccId
                + "', docNumber='" + docNumber + "'}";
    }
}

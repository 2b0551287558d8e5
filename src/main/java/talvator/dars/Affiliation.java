package talvator.dars;

/** Drone affiliations with their full and generic CoT types. */
public enum Affiliation {

    UNKNOWN("a-u-A-M-F", "a-u-G"),
    FRIENDLY("a-f-A-M-F", "a-f-G"),
    HOSTILE("a-h-A-M-F", "a-h-G");

    public final String fullCotType;
    public final String genericCotType;

    Affiliation(String fullCotType, String genericCotType) {
        this.fullCotType = fullCotType;
        this.genericCotType = genericCotType;
    }

    /** Next affiliation in the cycle unknown, hostile, friendly, unknown. */
    public Affiliation next() {
        switch (this) {
            case UNKNOWN:
                return HOSTILE;
            case HOSTILE:
                return FRIENDLY;
            default:
                return UNKNOWN;
        }
    }
}

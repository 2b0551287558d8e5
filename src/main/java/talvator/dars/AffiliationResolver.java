/*
 * The affiliation the user gave each drone serial (from the map menu, the detail screen or a
 * zone breach), kept in its own SharedPreferences file under the map view's context so that every
 * caller, whatever context it holds, reads the same store. A serial never classified is UNKNOWN.
 */
package talvator.dars;

import android.content.Context;
import android.content.SharedPreferences;

/** Persisted per-serial affiliation. */
public final class AffiliationResolver {

    private static final String PREFS_FILE = "dars_affiliations";

    private AffiliationResolver() {
    }

    private static SharedPreferences prefs(Context ctx) {
        Context resolved = PluginPrefs.resolveMapContext(ctx);
        return resolved == null ? null : resolved.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }

    /** The stored affiliation of the serial, UNKNOWN when none is stored. */
    public static Affiliation resolve(Context ctx, String serial) {
        String key = CotSanitizer.sanitizeId(serial);
        SharedPreferences prefs = prefs(ctx);
        if (key == null || prefs == null) return Affiliation.UNKNOWN;
        try {
            return Affiliation.valueOf(prefs.getString(key, Affiliation.UNKNOWN.name()));
        } catch (IllegalArgumentException e) {
            return Affiliation.UNKNOWN;
        }
    }

    public static Affiliation getAffiliation(Context ctx, String serial) {
        return resolve(ctx, serial);
    }

    /** Stores the affiliation; the drone's markers take its CoT type on their next update. */
    public static void setAffiliation(Context ctx, String serial, Affiliation affiliation) {
        String key = CotSanitizer.sanitizeId(serial);
        SharedPreferences prefs = prefs(ctx);
        if (key == null || prefs == null || affiliation == null) return;
        prefs.edit().putString(key, affiliation.name()).apply();
    }

    public static void apply(Context ctx, String serial, Affiliation affiliation) {
        setAffiliation(ctx, serial, affiliation);
    }
}

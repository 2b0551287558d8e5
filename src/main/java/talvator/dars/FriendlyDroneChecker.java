/*
 * Tells whether a drone serial was classified FRIENDLY, so that no new-drone alert is raised for
 * it.
 */
package talvator.dars;

import android.content.Context;

/** Friendly test on the stored affiliation of a serial. */
public final class FriendlyDroneChecker {

    private FriendlyDroneChecker() {
    }

    public static boolean isFriendly(Context ctx, String serial) {
        return AffiliationResolver.resolve(ctx, serial) == Affiliation.FRIENDLY;
    }
}

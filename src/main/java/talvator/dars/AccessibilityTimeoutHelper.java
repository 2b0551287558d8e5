/*
 * Forwards a timeout request to AccessibilityManager, using false for each flag whose mask bit is
 * set.
 */
package talvator.dars;

import androidx.compose.ui.platform.AccessibilityManager;

// Applies the Kotlin default arguments of calculateRecommendedTimeoutMillis.
public final class AccessibilityTimeoutHelper {
    public static long calculateRecommendedTimeoutMillis(
            AccessibilityManager manager,
            long originalTimeoutMillis,
            boolean containsIcons,
            boolean containsText,
            boolean containsControls,
            int mask,
            Object defaultsMarker
    ) {
        // A non-null marker always throws, so callers pass null.
        if (defaultsMarker != null) {
            throw new UnsupportedOperationException(
                    "Super calls with default arguments not supported in this target, "
                            + "function: calculateRecommendedTimeoutMillis");
        }
        // Bit 2 clears icons, bit 4 clears text and bit 8 clears controls; the timeout has no
        // default. With mask 6, icons and text become false and controls stays as passed.
        return manager.calculateRecommendedTimeoutMillis(
                originalTimeoutMillis,
                (mask & 2) != 0 ? false : containsIcons,
                (mask & 4) != 0 ? false : containsText,
                (mask & 8) != 0 ? false : containsControls);
    }
}

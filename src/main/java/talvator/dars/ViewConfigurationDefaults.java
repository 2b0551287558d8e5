/*
 * Supplies fixed default values for ViewConfiguration properties through static getters that never
 * read the instance they are given. Each getDefault method calls the plain getter of the same
 * property, so changing one constant changes both forms.
 */
package talvator.dars;

import androidx.compose.ui.platform.ViewConfiguration;
import androidx.compose.ui.geometry.SizeKt;

/**
 * Static default values for {@link androidx.compose.ui.platform.ViewConfiguration} properties.
 */
public final class ViewConfigurationDefaults {
    /**
     * Returned by getHitSlop and, through it, by getDefaultHitSlop.
     */
    private static final float DEFAULT_HIT_SLOP = 16.0F;
    private static final float DEFAULT_SPACING = 2.0F;
    /**
     * Float.MAX_VALUE, the largest finite float, so in effect there is no upper limit.
     */
    private static final float DEFAULT_MAX_DISTANCE = Float.MAX_VALUE;
    private static final float DEFAULT_MIN_DISTANCE = 0.0F;

    /** Default touch target size: 48 dp x 48 dp. */
    public static long getTouchTargetSize(ViewConfiguration instance) {
        // Both dimensions are 48 dp and are packed by DpSize into one long, which callers must
        // unpack rather than read as a number.
        float dp48 = 48;
        return SizeKt.Size(dp48, dp48); // packs like DpSize
    }

    public static float getHitSlop(ViewConfiguration instance) {
        return DEFAULT_HIT_SLOP;
    }

    public static float getSpacing(ViewConfiguration instance) {
        return DEFAULT_SPACING;
    }

    public static float getMinDistance(ViewConfiguration instance) {
        return DEFAULT_MIN_DISTANCE;
    }

    public static float getMaxDistance(ViewConfiguration instance) {
        return DEFAULT_MAX_DISTANCE;
    }

    /**
     * Only calls getTouchTargetSize, so the two methods always return the same packed size.
     */
    public static long getDefaultTouchTargetSize(ViewConfiguration viewConfiguration) {
        return getTouchTargetSize(viewConfiguration);
    }

    public static float getDefaultHitSlop(ViewConfiguration viewConfiguration) {
        return getHitSlop(viewConfiguration);
    }

    public static float getDefaultSpacing(ViewConfiguration viewConfiguration) {
        return getSpacing(viewConfiguration);
    }

    public static float getDefaultMinDistance(ViewConfiguration viewConfiguration) {
        return getMinDistance(viewConfiguration);
    }

    public static float getDefaultMaxDistance(ViewConfiguration viewConfiguration) {
        return getMaxDistance(viewConfiguration);
    }
}

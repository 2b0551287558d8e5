/*
 * A static factory building an Android BlendModeColorFilter from an ARGB color and a blend mode.
 */
package talvator.dars;

import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;

public final class ColorFilters {
    public static BlendModeColorFilter createBlendModeFilter(int color, BlendMode blendMode) {
        return new BlendModeColorFilter(color, blendMode);
    }
}

/*
 * Creates a FontVariationAxis from a tag and a value through a static factory.
 */
package talvator.dars;

import android.graphics.fonts.FontVariationAxis;

public final class FontAxes {
    public static FontVariationAxis newVariationAxis(String tag, float value) {
        return new FontVariationAxis(tag, value);
    }
}

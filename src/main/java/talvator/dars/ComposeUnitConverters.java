/*
 * Converts between Compose pixel, dp and sp units using the density and font scale of the
 * LazyLayoutMeasureScope passed as the first argument. Every method is static and keeps no state.
 * Results are the raw float or packed long values behind Compose's inline value classes, so Dp
 * comes back as float and Size, DpSize and TextUnit come back as long.
 */
package talvator.dars;

import androidx.compose.foundation.lazy.layout.LazyLayoutMeasureScope;
import androidx.compose.runtime.Stable;
import androidx.compose.ui.geometry.Size;
import androidx.compose.ui.geometry.SizeKt;
import androidx.compose.ui.unit.Dp;
import androidx.compose.ui.unit.DpKt;
import androidx.compose.ui.unit.DpSize;
import androidx.compose.ui.unit.TextUnit;
import androidx.compose.ui.unit.TextUnitKt;
import androidx.compose.ui.unit.TextUnitType;

public final class ComposeUnitConverters {
    @Stable
    public static float spToDp(LazyLayoutMeasureScope lazyLayoutMeasureScope, long spSize) {
        if ((spSize & 0xFF00000000L) != 0x100000000L) { // unit type bits are not TextUnitType.Sp
            throw new IllegalStateException("Only Sp can convert to Px");
        }
        return Float.intBitsToFloat((int) spSize) * lazyLayoutMeasureScope.getFontScale();
    }

    @Stable
    public static float pxToDp(LazyLayoutMeasureScope lazyLayoutMeasureScope, float px) {
        // Divides by density, so 30px at density 2 gives 15dp.
        return px / lazyLayoutMeasureScope.getDensity();
    }

    @Stable
    public static float intPxToDp(LazyLayoutMeasureScope lazyLayoutMeasureScope, int px) {
        // The int is promoted to float before the division, so fractions are kept: 3px at density
        // 2 gives 1.5dp.
        return px / lazyLayoutMeasureScope.getDensity();
    }

    @Stable
    public static long pxSizeToDpSize(LazyLayoutMeasureScope lazyLayoutMeasureScope, long pxSize) {
        // packed value of an unspecified size
        if (pxSize != 9205357640488583168L) {
            // Width and height are converted separately through the scope's own px-to-dp
            // conversion, and an unspecified input maps to the unspecified DpSize instead.
            return SizeKt.Size(pxToDp(lazyLayoutMeasureScope, Float.intBitsToFloat((int) (pxSize >> 32))), // packs like DpSize
                    pxToDp(lazyLayoutMeasureScope, Float.intBitsToFloat((int) pxSize)));
        }
        return 9205357640488583168L; // DpSize.Unspecified
    }

    @Stable
    public static long dpSizeToPxSize(LazyLayoutMeasureScope lazyLayoutMeasureScope, long dpSize) {
        // packed value of an unspecified size
        if (dpSize != 9205357640488583168L) {
            // Works like pxSizeToDpSize in reverse: each dimension goes through the scope's
            // dp-to-px conversion, and an unspecified input yields the unspecified Size.
            return SizeKt.Size(Float.intBitsToFloat((int) (dpSize >> 32)) * lazyLayoutMeasureScope.getDensity(),
                    Float.intBitsToFloat((int) dpSize) * lazyLayoutMeasureScope.getDensity());
        }
        return 9205357640488583168L; // Size.Unspecified
    }

    @Stable
    public static long pxToSp(LazyLayoutMeasureScope lazyLayoutMeasureScope, float px) {
        return TextUnitKt.getSp(px / (lazyLayoutMeasureScope.getFontScale() * lazyLayoutMeasureScope.getDensity()));
    }

    @Stable
    public static long dpToSp(LazyLayoutMeasureScope lazyLayoutMeasureScope, float dp) {
        // Divides by font scale alone, as dp and sp differ only by it: 12 at font scale 1.5 gives
        // 8sp.
        return TextUnitKt.getSp(dp / lazyLayoutMeasureScope.getFontScale());
    }

    @Stable
    public static long intDpToSp(LazyLayoutMeasureScope lazyLayoutMeasureScope, int dp) {
        return TextUnitKt.getSp(dp / lazyLayoutMeasureScope.getFontScale());
    }
}

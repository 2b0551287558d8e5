/*
 * Converts between pixels, dp and sp through a Compose Density, including rectangles and sizes
 * held as packed longs. The @Stable methods do the work, mostly through Density's own conversions.
 * The call* methods only forward to them or to FontScalingConverter. Packed sizes hold the
 * width's float bits in the high 32 bits and the height's in the low 32. A reserved value marks
 * unspecified and passes through unconverted.
 */
package talvator.dars;

import androidx.compose.runtime.Stable;
import androidx.compose.ui.geometry.Rect;
import androidx.compose.ui.geometry.Size;
import androidx.compose.ui.geometry.SizeKt;
import androidx.compose.ui.unit.Density;
import androidx.compose.ui.unit.Dp;
import androidx.compose.ui.unit.DpKt;
import androidx.compose.ui.unit.DpRect;
import androidx.compose.ui.unit.DpSize;
import androidx.compose.ui.unit.InlineClassHelperKt;
import androidx.compose.ui.unit.TextUnit;
import androidx.compose.ui.unit.TextUnitType;

import org.jetbrains.annotations.NotNull;

public final class DensityConversions {

    @Stable
    public static float pxToDp(Density density, float px) {
        // Divides by the density factor, so 300 px at density 2 gives 150 dp.
        return px / density.getDensity();
    }

    @Stable
    public static float intPxToDp(Density density, int px) {
        // The int is promoted to float, so 3 px at density 2 gives 1.5 dp without truncation.
        return px / density.getDensity();
    }

    @Stable
    public static long toDpSize(Density density, long size) {
        // 9205357640488583168L marks an unspecified size
        if (size != 9205357640488583168L) {
            // Splits the packed long into width and height float bits, and converts each from px
            // to dp.
            return SizeKt.Size( // packs like DpSize
                    pxToDp(density, Float.intBitsToFloat((int) (size >> 32))),
                    pxToDp(density, Float.intBitsToFloat((int) (size & 4294967295L)))
            );
        }
        return 9205357640488583168L; // DpSize.Unspecified
    }

    @Stable
    public static float spToPx(Density density, long sp) {
        // Any unit other than sp, such as em, throws IllegalStateException; sp goes to dp and then
        // to pixels.
        if ((sp & 0xFF00000000L) != 0x100000000L) { // unit type bits are not TextUnitType.Sp
            InlineClassHelperKt.throwIllegalStateException("Only Sp can convert to Px");
        }
        return dpToPx(density, FontScalingConverter.spToDp(density, sp));
    }

    @Stable
    public static float dpToPx(Density density, float dp) {
        // Multiplies directly, so 10 dp at density 2.5 gives 25 px.
        return dp * density.getDensity();
    }

    @Stable
    public static int roundTextUnitToPx(Density density, long sp) {
        // Math.round rounds half up, so 12.5 px becomes 13.
        return Math.round(spToPx(density, sp));
    }

    @Stable
    public static int roundDpToPx(Density density, float dp) {
        float px = dpToPx(density, dp);
        // Both infinities map to Integer.MAX_VALUE, while NaN falls through to Math.round, which
        // returns 0.
        if (Float.isInfinite(px)) {
            return Integer.MAX_VALUE;
        }
        return Math.round(px);
    }

    @Stable
    @NotNull
    public static Rect dpRectToRect(Density density, @NotNull DpRect dpRect) {
        // Each edge is converted separately and keeps its left, top, right, bottom position.
        return density.toRect(dpRect);
    }

    @Stable
    public static long dpSizeToSize(Density density, long dpSize) {
        // 9205357640488583168L marks an unspecified size
        if (dpSize != 9205357640488583168L) {
            // Width and height convert separately from dp to px before being packed back into one
            // long.
            float widthPx = dpToPx(density, Float.intBitsToFloat((int) (dpSize >> 32)));
            float heightPx = dpToPx(density, Float.intBitsToFloat((int) dpSize));
            // width in the high 32 bits, height in the low 32 bits
            return (long) Float.floatToRawIntBits(widthPx) << 32
                    | Float.floatToRawIntBits(heightPx) & 4294967295L;
        }
        return 9205357640488583168L; // Size.Unspecified
    }

    @Stable
    public static long pxToSp(Density density, float px) {
        // Pixels go to dp first, then dp to sp through Density's font scaling.
        return FontScalingConverter.dpToSp(density, pxToDp(density, px));
    }

    @Stable
    public static long intPxToSp(Density density, int px) {
        // The int goes through Density's int overload of toDp before the dp to sp step.
        return FontScalingConverter.dpToSp(density, intPxToDp(density, px));
    }

    /**
     * The call* methods add no logic and pass their arguments unchanged.
     */
    public static int callRoundTextUnitToPx(Density density, long sp) {
        return roundTextUnitToPx(density, sp);
    }

    public static int callRoundDpToPx(Density density, float dp) {
        return roundDpToPx(density, dp);
    }

    public static float callTextUnitToDp(Density density, long sp) {
        return FontScalingConverter.spToDp(density, sp);
    }

    public static float callPxToDp(Density density, float px) {
        return pxToDp(density, px);
    }

    public static float callIntPxToDp(Density density, int px) {
        return intPxToDp(density, px);
    }

    public static long callToDpSize(Density density, long size) {
        return toDpSize(density, size);
    }

    public static float callSpToPx(Density density, long sp) {
        return spToPx(density, sp);
    }

    public static float callDpToPx(Density density, float dp) {
        return dpToPx(density, dp);
    }

    public static Rect callDpRectToRect(Density density, DpRect dpRect) {
        return dpRectToRect(density, dpRect);
    }

    public static long callDpSizeToSize(Density density, long dpSize) {
        return dpSizeToSize(density, dpSize);
    }

    public static long callDpToSp(Density density, float dp) {
        return FontScalingConverter.dpToSp(density, dp);
    }

    public static long callPxToSp(Density density, float px) {
        return pxToSp(density, px);
    }

    public static long callIntPxToSp(Density density, int px) {
        return intPxToSp(density, px);
    }
}

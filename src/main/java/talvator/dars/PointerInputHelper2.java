/*
 * Provides static fallbacks for PointerInputScope members, most of which pass the scope as the
 * density to DensityConversions or FontScalingConverter and return that result unchanged. The rest are
 * fixed: a flag that is always false, a setter that stores nothing and a zero Size. Several
 * methods only forward to another method here, so the result follows whatever the method they call
 * does.
 */
package talvator.dars;

import androidx.compose.ui.geometry.Rect;
import androidx.compose.ui.geometry.Size;
import androidx.compose.ui.input.pointer.PointerInputScope;
import androidx.compose.ui.unit.DpRect;

/** Default implementations of {@link PointerInputScope} members. */
public final class PointerInputHelper2 {

    /**
     * Rounds a packed text unit to whole pixels with the scope's density.
     */
    public static int roundTextUnitToPx(PointerInputScope scope, long sp) {
        return DensityConversions.roundTextUnitToPx(scope, sp);
    }

    public static float spToDp(PointerInputScope scope, long sp) {
        return FontScalingConverter.spToDp(scope, sp);
    }

    /**
     * Forwards to getZeroSize, so it always returns the packed Size.Zero.
     */
    public static long getZeroSizeCopy(PointerInputScope scope) {
        return getZeroSize(scope);
    }

    public static long toDpSize(PointerInputScope scope, long size) {
        return DensityConversions.toDpSize(scope, size);
    }

    public static float spToPx(PointerInputScope scope, long sp) {
        return DensityConversions.spToPx(scope, sp);
    }

    public static int roundDpToPx(PointerInputScope scope, float dp) {
        return DensityConversions.roundDpToPx(scope, dp);
    }

    /**
     * Forwards to getDefaultFlag, so it always returns false.
     */
    public static boolean getDefaultFlagCopy(PointerInputScope scope) {
        return getDefaultFlag(scope);
    }

    public static float dpToPx(PointerInputScope scope, float dp) {
        return DensityConversions.dpToPx(scope, dp);
    }

    public static long intPxToSp(PointerInputScope scope, int px) {
        return DensityConversions.intPxToSp(scope, px);
    }

    public static Rect dpRectToRect(PointerInputScope scope, DpRect dpRect) {
        return DensityConversions.dpRectToRect(scope, dpRect);
    }

    /**
     * Forwards to setFlag, which stores nothing, so the call has no effect.
     */
    public static void applyFlag(PointerInputScope scope, boolean flag) {
        setFlag(scope, flag);
    }

    /**
     * Always false, whatever scope is passed.
     */
    public static boolean getDefaultFlag(PointerInputScope pointerInputScope) {
        return false;
    }

    /**
     * Size.Zero as its packed long form, not as a Size object.
     */
    public static long getZeroSize(PointerInputScope pointerInputScope) {
        return 0L; // Size.Zero
    }

    /**
     * No state is kept, so a later getDefaultFlag still returns false.
     */
    public static void setFlag(PointerInputScope instance, boolean flag) {
        // The default implementation ignores the value.
    }

    public static long dpSizeToSize(PointerInputScope scope, long dpSize) {
        return DensityConversions.dpSizeToSize(scope, dpSize);
    }

    public static float intPxToDp(PointerInputScope scope, int px) {
        return DensityConversions.intPxToDp(scope, px);
    }

    /**
     * Packs a float through FontScalingConverter, the reverse direction of spToDp.
     */
    public static long dpToSp(PointerInputScope scope, float dp) {
        return FontScalingConverter.dpToSp(scope, dp);
    }

    public static float pxToDp(PointerInputScope scope, float px) {
        return DensityConversions.pxToDp(scope, px);
    }

    public static long pxToSp(PointerInputScope scope, float px) {
        return DensityConversions.pxToSp(scope, px);
    }
}

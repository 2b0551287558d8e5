/*
 * Supplies fixed layout values for a LazyListLayoutInfo: every method ignores its argument, so
 * results never depend on the list's real state. The first group returns constants (zero offsets
 * and count, vertical orientation, no reversal, zero viewport size). The second group forwards to
 * the first, so changing one constant also changes its paired method.
 */
package talvator.dars;

import androidx.compose.foundation.gestures.Orientation;
import androidx.compose.foundation.lazy.LazyListLayoutInfo;
import androidx.compose.ui.unit.IntSize;

import org.jetbrains.annotations.NotNull;

public final class LazyListLayoutHelper {
    public static int getViewportStartOffset(LazyListLayoutInfo lazyListLayoutInfo) {
        return 0;
    }

    public static int getViewportEndOffset(LazyListLayoutInfo lazyListLayoutInfo) {
        return 0;
    }

    public static int getTotalItemCount(LazyListLayoutInfo lazyListLayoutInfo) {
        return 0;
    }

    @NotNull
    public static Orientation getOrientation(LazyListLayoutInfo lazyListLayoutInfo) {
        return Orientation.Vertical;
    }

    public static boolean isReverseLayout(LazyListLayoutInfo lazyListLayoutInfo) {
        return false;
    }

    public static long getViewportSize(LazyListLayoutInfo lazyListLayoutInfo) {
        // IntSize packs width and height into one long, and the zero size means 0 by 0.
        return 0L; // IntSize.Zero
    }

    /**
     * Padding mirrors the viewport offsets, so start and end padding are both 0 unless those
     * methods change.
     */
    public static int getStartPadding(LazyListLayoutInfo lazyListLayoutInfo) {
        return getViewportStartOffset(lazyListLayoutInfo);
    }

    public static int getEndPadding(LazyListLayoutInfo lazyListLayoutInfo) {
        return getViewportEndOffset(lazyListLayoutInfo);
    }

    public static int getItemCount(LazyListLayoutInfo lazyListLayoutInfo) {
        return getTotalItemCount(lazyListLayoutInfo);
    }

    public static Orientation getOrientationValue(LazyListLayoutInfo lazyListLayoutInfo) {
        return getOrientation(lazyListLayoutInfo);
    }

    public static boolean isReverseLayoutValue(LazyListLayoutInfo lazyListLayoutInfo) {
        return isReverseLayout(lazyListLayoutInfo);
    }

    public static long getViewportSizeValue(LazyListLayoutInfo lazyListLayoutInfo) {
        return getViewportSize(lazyListLayoutInfo);
    }
}

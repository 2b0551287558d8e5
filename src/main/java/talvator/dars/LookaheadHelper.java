/*
 * Computes the lookahead position of one set of layout coordinates relative to another. It does so
 * either through the static LookaheadScopeKt function or through the scope's own method, with
 * defaults filled from a bit mask. Both paths return an Offset packed into a long.
 */
package talvator.dars;

import androidx.compose.ui.geometry.Offset;
import androidx.compose.ui.layout.LayoutCoordinates;
import androidx.compose.ui.layout.LookaheadScope;
import androidx.compose.ui.layout.LookaheadScopeKt;

import org.jetbrains.annotations.NotNull;

public final class LookaheadHelper {
    public static long localLookaheadPositionOf(
            LookaheadScope scope,
            @NotNull LayoutCoordinates receiver,
            @NotNull LayoutCoordinates sourceCoordinates,
            long relativeToSource,
            boolean includeMotionFrameOfReference
    ) {
        // The scope goes in as the first argument, and both coordinate sets and the flags pass
        // through unchanged.
        // The JVM name is mangled (localLookaheadPositionOf-Fgt4K4Q): Java reaches it through a
        // method handle.
        try {
            return (long) java.lang.invoke.MethodHandles.publicLookup().findStatic(LookaheadScopeKt.class, "localLookaheadPositionOf-Fgt4K4Q",
                    java.lang.invoke.MethodType.methodType(long.class, LookaheadScope.class, LayoutCoordinates.class, LayoutCoordinates.class,
                            long.class, boolean.class)).invoke(
                scope,
                receiver,
                sourceCoordinates,
                relativeToSource,
                includeMotionFrameOfReference);
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }

    public static long localLookaheadPositionOfWithDefaults(
            LookaheadScope scope,
            LayoutCoordinates thisCoordinates,
            LayoutCoordinates sourceCoordinates,
            long relativeToSource,
            boolean includeMotionFrameOfReference,
            int mask,
            Object defaultsMarker
    ) {
        // A non-null marker always throws, so only null proceeds.
        if (defaultsMarker != null) {
            throw new UnsupportedOperationException(
                    "Super calls with default arguments not supported in this target, "
                            + "function: localLookaheadPositionOf-au-aQtc");
        }
        // Bit 2 replaces relativeToSource with Offset.Zero, and bit 4 forces
        // includeMotionFrameOfReference to true. Mask 6 sets both, leaving only the coordinate
        // sets from the caller.
        try {
            return (long) java.lang.invoke.MethodHandles.publicLookup().findVirtual(LookaheadScope.class, "localLookaheadPositionOf-au-aQtc",
                    java.lang.invoke.MethodType.methodType(long.class, LayoutCoordinates.class, LayoutCoordinates.class, long.class,
                            boolean.class)).invoke(scope,
                thisCoordinates,
                sourceCoordinates,
                (mask & 2) != 0 ? 0L /* Offset.Zero */ : relativeToSource,
                (mask & 4) != 0 ? true : includeMotionFrameOfReference);
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Supplies static nested-scroll callbacks for a NestedScrollConnection that never consume
 * anything. Scroll callbacks return a zero Offset and fling callbacks return a boxed zero Velocity
 * at once, ignoring every argument, so none of the available delta is reported as consumed. Each
 * Default method forwards to its plain counterpart, and the fling ones forward again to
 * preFlingZero or postFlingZero.
 */
package talvator.dars;

import androidx.compose.ui.geometry.Offset;
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection;
import androidx.compose.ui.unit.Velocity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.coroutines.Continuation;

/** Default nested-scroll behaviour: nothing is consumed. */
public final class NestedScrollBridge {
    @Nullable
    public static Object preFling(NestedScrollConnection connection, long consumed, long available, @NotNull Continuation completion) {
        // The value is returned directly instead of suspending, so completion is never resumed or
        // otherwise used.
        return preFlingZero(connection, consumed, available, completion);
    }

    public static long preScroll(NestedScrollConnection connection, long consumed, long available, int scrollSource) {
        // Offsets travel as packed long values; the zero offset means nothing was taken before the
        // child scrolls.
        return 0L; // Offset.Zero
    }

    @Nullable
    public static Object postFling(NestedScrollConnection connection, long available, @NotNull Continuation completion) {
        return postFlingZero(connection, available, completion);
    }

    public static long postScroll(NestedScrollConnection connection, long available, int scrollSource) {
        return 0L; // Offset.Zero
    }

    public static Object preFlingDefault(NestedScrollConnection connection, long consumed, long available, Continuation completion) {
        // The Default variants add no behaviour; they forward so that both call paths give the
        // same zero result.
        return preFling(connection, consumed, available, completion);
    }

    public static long preScrollDefault(NestedScrollConnection connection, long consumed, long available, int scrollSource) {
        return preScroll(connection, consumed, available, scrollSource);
    }

    public static Object postFlingDefault(NestedScrollConnection connection, long available, Continuation completion) {
        return postFling(connection, available, completion);
    }

    public static long postScrollDefault(NestedScrollConnection connection, long available, int scrollSource) {
        return postScroll(connection, available, scrollSource);
    }

    public static Object preFlingZero(NestedScrollConnection connection, long consumed, long available, Continuation<? super Velocity> continuation) {
        // The zero Velocity is boxed because the return type is Object.
        return boxedZeroVelocity();
    }

    public static Object postFlingZero(NestedScrollConnection connection, long available, Continuation<? super Velocity> continuation) {
        return boxedZeroVelocity();
    }

    /** Velocity.Zero (packed 0L) boxed; box-impl's JVM name is not a Java name. */
    private static Object boxedZeroVelocity() {
        try {
            return java.lang.invoke.MethodHandles.publicLookup().findStatic(Velocity.class, "box-impl", java.lang.invoke.MethodType.methodType(Velocity.class, long.class)).invoke(0L);
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }
}

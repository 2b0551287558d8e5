/*
 * Supplies static bodies for AwaitPointerEventScope members: a zero size, a default-argument
 * bridge for awaitPointerEvent, two pointer-scope runners and a set of unit conversions. The
 * runners go from awaitPointerScope, or its Default variant, into invokeInScope or
 * invokeInScopeCopy, which call block directly on the given scope and continuation. Those two
 * ignore the long j. Conversions hand the scope and value unchanged to DensityConversions or
 * FontScalingConverter and return their results. No fields are held, so every call depends only
 * on its arguments.
 */
package talvator.dars;

import androidx.compose.ui.geometry.Rect;
import androidx.compose.ui.geometry.Size;
import androidx.compose.ui.input.pointer.AwaitPointerEventScope;
import androidx.compose.ui.input.pointer.PointerEventPass;
import androidx.compose.ui.unit.DpRect;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

/**
 * Static bodies for AwaitPointerEventScope default members.
 */
public final class PointerEventHelper {

    /**
     * Returns Compose's Size.Zero, a packed long for zero width and zero height, and never reads
     * scope.
     */
    public static long zeroSize(AwaitPointerEventScope scope) {
        return 0L; // Size.Zero
    }

    // Bit 0 of the mask selects the default pass (Main).
    public static Object awaitPointerEvent(AwaitPointerEventScope scope,
                                                             PointerEventPass pass,
                                                             Continuation continuation,
                                                             int mask,
                                                             Object defaultsMarker) {
        // A non-null defaultsMarker is rejected before the pass is examined, so callers pass null.
        if (defaultsMarker != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: awaitPointerEvent");
        }
        // Example: mask 1 or 3 replaces any given pass with Main, while mask 0 or 2 keeps the
        // caller's pass, even a null one.
        if ((mask & 1) != 0) pass = PointerEventPass.Main;
        return scope.awaitPointerEvent(pass, continuation);
    }

    /**
     * j never reaches block, because invokeInScope drops it, so the block runs at once on this
     * scope and its result is returned as is.
     */
    @Nullable
    public static Object awaitPointerScope(AwaitPointerEventScope scope,
                                                             long j,
                                                             @NotNull Function2 block,
                                                             @NotNull Continuation continuation) {
        return invokeInScope(scope, j, block, continuation);
    }

    /**
     * Behaves exactly like awaitPointerScope, since invokeInScopeCopy has the same body and also
     * ignores j.
     */
    @Nullable
    public static Object awaitPointerScopeLater(AwaitPointerEventScope scope,
                                                                  long j,
                                                                  @NotNull Function2 block,
                                                                  @NotNull Continuation continuation) {
        return invokeInScopeCopy(scope, j, block, continuation);
    }

    /**
     * Yields the same packed zero value as zeroSize by calling it.
     */
    public static long defaultSize(AwaitPointerEventScope scope) {
        return zeroSize(scope);
    }

    /**
     * From here through intPxToSp, each method passes scope and value unchanged to the
     * conversion helper of the same name and returns its result, with no arithmetic of its own.
     */
    public static int roundTextUnitToPx(AwaitPointerEventScope scope, long sp) {
        return DensityConversions.roundTextUnitToPx(scope, sp);
    }

    public static int roundDpToPx(AwaitPointerEventScope scope, float dp) {
        return DensityConversions.roundDpToPx(scope, dp);
    }

    public static float spToDp(AwaitPointerEventScope scope, long sp) {
        return FontScalingConverter.spToDp(scope, sp);
    }

    public static float pxToDp(AwaitPointerEventScope scope, float px) {
        return DensityConversions.pxToDp(scope, px);
    }

    public static float intPxToDp(AwaitPointerEventScope scope, int px) {
        return DensityConversions.intPxToDp(scope, px);
    }

    public static long toDpSize(AwaitPointerEventScope scope, long size) {
        return DensityConversions.toDpSize(scope, size);
    }

    public static float spToPx(AwaitPointerEventScope scope, long sp) {
        return DensityConversions.spToPx(scope, sp);
    }

    public static float dpToPx(AwaitPointerEventScope scope, float dp) {
        return DensityConversions.dpToPx(scope, dp);
    }

    public static Rect dpRectToRect(AwaitPointerEventScope scope, DpRect dpRect) {
        return DensityConversions.dpRectToRect(scope, dpRect);
    }

    public static long dpSizeToSize(AwaitPointerEventScope scope, long dpSize) {
        return DensityConversions.dpSizeToSize(scope, dpSize);
    }

    public static long dpToSp(AwaitPointerEventScope scope, float dp) {
        return FontScalingConverter.dpToSp(scope, dp);
    }

    public static long pxToSp(AwaitPointerEventScope scope, float px) {
        return DensityConversions.pxToSp(scope, px);
    }

    public static long intPxToSp(AwaitPointerEventScope scope, int px) {
        return DensityConversions.intPxToSp(scope, px);
    }

    /**
     * Calls awaitPointerScope with the same arguments, so the block likewise runs at once and j is
     * dropped.
     */
    public static Object awaitPointerScopeDefault(AwaitPointerEventScope scope,
                                                  long j,
                                                  Function2 block,
                                                  Continuation continuation) {
        return awaitPointerScope(scope, j, block, continuation);
    }

    /**
     * Calls awaitPointerScopeLater, so the result matches awaitPointerScope for the same
     * arguments.
     */
    public static Object awaitPointerScopeLaterDefault(AwaitPointerEventScope scope,
                                                       long j,
                                                       Function2 block,
                                                       Continuation continuation) {
        return awaitPointerScopeLater(scope, j, block, continuation);
    }

    /**
     * T only types the continuation; the result is whatever block returns, which for a Kotlin
     * suspending block may be the coroutine suspended marker rather than a value.
     */
    public static <T> Object invokeInScope(AwaitPointerEventScope scope,
                                                                          long j,
                                                                          Function2<? super AwaitPointerEventScope, ? super Continuation<? super T>, ? extends Object> block,
                                                                          Continuation<? super T> continuation) {
        return block.invoke(scope, continuation);
    }

    /**
     * Same body as invokeInScope, so j is again ignored and block runs immediately.
     */
    public static <T> Object invokeInScopeCopy(AwaitPointerEventScope scope,
                                                                              long j,
                                                                              Function2<? super AwaitPointerEventScope, ? super Continuation<? super T>, ? extends Object> block,
                                                                              Continuation<? super T> continuation) {
        return block.invoke(scope, continuation);
    }
}

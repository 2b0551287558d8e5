/*
 * Starts a fling through a TargetedFlingBehavior without progress reporting. flingWithDefaults and
 * performFling end in the same call, so either entry point gives the same result.
 */
package talvator.dars;

import androidx.compose.foundation.gestures.ScrollScope;
import androidx.compose.foundation.gestures.TargetedFlingBehavior;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.coroutines.Continuation;

// Calls TargetedFlingBehavior.performFling with a no-op onReport callback.
public final class TargetedFlingHelper {
    @Nullable
    public static Object flingWithDefaults(
            TargetedFlingBehavior flingBehavior,
            @NotNull ScrollScope scrollScope,
            float initialVelocity,
            @NotNull Continuation completion
    ) {
        // Forwarding keeps the call in one place, so flingWithDefaults differs only in taking a
        // raw Continuation.
        return performFling(flingBehavior, scrollScope, initialVelocity, completion);
    }

    public static Object performFling(
            TargetedFlingBehavior flingBehavior,
            ScrollScope scrollScope,
            float initialVelocity,
            Continuation<? super Float> completion
    ) {
        // The result is either the final value or the coroutine suspension marker; in the second
        // case the Float arrives through completion.
        return flingBehavior.performFling(
                scrollScope,
                initialVelocity,
                value -> kotlin.Unit.INSTANCE,
                completion);
    }
}

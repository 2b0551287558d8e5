/*
 * Computes the velocity an animation spec reports at the end of its run, with getVelocity
 * forwarding to getVelocityAtDuration.
 */
package talvator.dars;

import androidx.compose.animation.core.AnimationVector;
import androidx.compose.animation.core.VectorizedAnimationSpec;

import org.jetbrains.annotations.NotNull;

public final class AnimationSpecHelper {

    public static AnimationVector getVelocity(VectorizedAnimationSpec spec,
            AnimationVector initialValue,
            AnimationVector targetValue,
            AnimationVector initialVelocity) {
        return getVelocityAtDuration(spec, initialValue, targetValue, initialVelocity);
    }

    @NotNull
    public static AnimationVector getVelocityAtDuration(VectorizedAnimationSpec spec,
            @NotNull AnimationVector initialValue,
            @NotNull AnimationVector targetValue,
            @NotNull AnimationVector initialVelocity) {
        // First asks the spec for its total duration in nanoseconds from the three vectors, then
        // evaluates the velocity at exactly that time using the same vectors.
        return spec.getVelocityFromNanos(
                spec.getDurationNanos(initialValue, targetValue, initialVelocity),
                initialValue,
                targetValue,
                initialVelocity
        );
    }
}

/*
 * Static helpers over a finite Compose animation spec; both infinity checks ignore the spec and
 * report false.
 */
package talvator.dars;

import androidx.compose.animation.core.AnimationVector;
import androidx.compose.animation.core.VectorizedFiniteAnimationSpec;

public final class AnimationSpecUtils {

    // Finite specs never run forever.
    public static boolean isInfiniteSpec(VectorizedFiniteAnimationSpec spec) {
        return false;
    }

    public static AnimationVector getEndVelocity(VectorizedFiniteAnimationSpec spec, AnimationVector initialValue, AnimationVector targetValue,
            AnimationVector initialVelocity) {
        // Passes all four arguments to AnimationSpecHelper.getVelocityAtDuration and returns its vector
        // unchanged.
        return AnimationSpecHelper.getVelocityAtDuration(spec, initialValue, targetValue, initialVelocity);
    }

    public static boolean hasInfiniteDuration(VectorizedFiniteAnimationSpec spec) {
        // Gives the same answer as isInfiniteSpec, which is always false.
        return isInfiniteSpec(spec);
    }
}

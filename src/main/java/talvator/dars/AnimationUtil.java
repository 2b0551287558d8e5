/*
 * Both methods report an animation as finished once the play time reaches or passes its duration
 * in nanoseconds; isFinishedAt just delegates.
 */
package talvator.dars;

import androidx.compose.animation.core.Animation;

/** Checks whether an animation has run its full duration. */
public final class AnimationUtil {
    public static boolean hasFinished(Animation receiver, long playTimeNanos) { return playTimeNanos >= receiver.getDurationNanos(); }
    public static boolean isFinishedAt(Animation receiver, long playTimeNanos) { return hasFinished(receiver, playTimeNanos); }
}

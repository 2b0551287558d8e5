/*
 * Both static methods ignore their argument and return the single InfiniteAnimationPolicy.Key, so
 * passing null also works.
 */
package talvator.dars;

import androidx.compose.ui.platform.InfiniteAnimationPolicy;

import org.jetbrains.annotations.NotNull;

import kotlin.coroutines.CoroutineContext;

/**
 * Accessors for the {@link kotlin.coroutines.CoroutineContext.Key} of
 * {@link InfiniteAnimationPolicy}.
 */
public final class InfiniteAnimationKeys {

    static {
        // This read of Key runs once, when this class is initialized.
        InfiniteAnimationPolicy.Key key = InfiniteAnimationPolicy.Key;
    }

    @NotNull
    public static CoroutineContext.Key getAnimationKey(InfiniteAnimationPolicy infiniteAnimationPolicy) {
        return InfiniteAnimationPolicy.Key;
    }

    /**
     * Returns the default animation key.
     *
     * @param infiniteAnimationPolicy Unused.
     * @return The default animation key.
     */
    public static CoroutineContext.Key getDefaultAnimationKey(InfiniteAnimationPolicy infiniteAnimationPolicy) {
        return getAnimationKey(infiniteAnimationPolicy);
    }
}

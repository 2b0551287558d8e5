/*
 * Returns null for any LazyListPrefetchStrategy without reading it, so every caller gets the same
 * answer.
 */
package talvator.dars;

import androidx.compose.foundation.lazy.LazyListPrefetchStrategy;
import androidx.compose.foundation.lazy.layout.PrefetchScheduler;

import org.jetbrains.annotations.Nullable;

// No prefetch scheduler by default.
public final class LazyListPrefetchHelper {
    @Nullable
    public static PrefetchScheduler getPrefetchScheduler(LazyListPrefetchStrategy strategy) {
        return null;
    }
}

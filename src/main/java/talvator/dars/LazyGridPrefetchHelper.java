/*
 * Exposes a factory that returns null for every prefetch strategy passed in, so callers never
 * receive a PrefetchScheduler.
 */
package talvator.dars;

import androidx.compose.foundation.lazy.grid.LazyGridPrefetchStrategy;
import androidx.compose.foundation.lazy.layout.PrefetchScheduler;

import org.jetbrains.annotations.Nullable;

public final class LazyGridPrefetchHelper {
    @Nullable
    public static PrefetchScheduler createPrefetchScheduler(LazyGridPrefetchStrategy lazyGridPrefetchStrategy) {
        return null;
    }
}

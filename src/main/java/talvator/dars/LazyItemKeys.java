/*
 * Looks up lazy layout item keys without ever reading the provider. getIndexOfKey always answers
 * -1 and getKeyOrNull always null. getDefaultKey derives a key from the index alone through
 * Lazy_androidKt.
 */
package talvator.dars;

import androidx.compose.foundation.lazy.layout.LazyLayoutItemProvider;
import androidx.compose.foundation.lazy.layout.Lazy_androidKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class LazyItemKeys {

    public static int getIndexOfKey(LazyLayoutItemProvider lazyLayoutItemProvider,
            @NotNull Object key) {
        return -1;
    }

    @Nullable
    public static Object getKeyOrNull(LazyLayoutItemProvider lazyLayoutItemProvider, int index) {
        return null;
    }

    @NotNull
    public static Object getDefaultKey(LazyLayoutItemProvider lazyLayoutItemProvider, int index) {
        return Lazy_androidKt.getDefaultLazyLayoutKey(index);
    }
}

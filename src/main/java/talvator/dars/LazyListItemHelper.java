/*
 * Returns null as the key for every LazyListItemInfo it is given.
 */
package talvator.dars;

public final class LazyListItemHelper {
    @org.jetbrains.annotations.Nullable public static Object getItemKey(androidx.compose.foundation.lazy.LazyListItemInfo info) { return null; }
}

/*
 * Offers a static lookup that takes composition data and a key but reads neither of them. Callers
 * must therefore treat every result as not found and handle the null group themselves.
 */
package talvator.dars;

import androidx.compose.runtime.tooling.CompositionData;
import androidx.compose.runtime.tooling.CompositionGroup;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Composition-group helpers.
 */
public final class CompositionGroupFinder {

    /**
     * Always returns null; no group is searched.
     */
    @Nullable
    public static CompositionGroup findCompositionGroup(CompositionData data,
                                                       @NotNull Object key) {
        return null;
    }
}

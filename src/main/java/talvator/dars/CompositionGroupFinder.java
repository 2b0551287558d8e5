/*
 * Offers a static lookup that takes composition data and a key but reads neither of them. Callers
 * must therefore treat every result as not found and handle the null group themselves.
 */
package talvator.dars;

import androidx.compose.runtime.tooling.CompositionData;
import androidx.compose.runtime.tooling.CompositionGroup;

import atak.core.aqp;
import atak.core.aqq;

/**
 * Composition-group helpers.
 */
public final class CompositionGroupFinder {

    /**
     * Always returns null; no group is searched.
     */
    @aqq
    public static CompositionGroup findCompositionGroup(CompositionData data,
                                                       @aqp Object key) {
        return null;
    }
}

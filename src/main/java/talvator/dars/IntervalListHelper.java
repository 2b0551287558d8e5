/*
 * Calls IntervalList.forEach over an index range whose ends can be replaced by defaults chosen
 * through mask bits; a non-null marker throws instead.
 */
package talvator.dars;

import androidx.compose.foundation.lazy.layout.IntervalList;

import kotlin.jvm.functions.Function1;

/**
 * Default-argument bridge for {@link IntervalList#forEach}.
 *
 * <p>Bit 0 of {@code mask} defaults the start index to 0, bit 1 defaults the
 * end index to the last index of the list.
 */
public final class IntervalListHelper {
    public static void forEachInRange(IntervalList receiver, int startIndex, int endIndex, Function1 block, int mask, Object marker) {
        if (marker != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: forEach");
        }
        // Example: with mask 3 on a list of size 5, forEach gets 0 and 4; with mask 0, startIndex
        // and endIndex pass through unchanged.
        int resolvedStart = (mask & 1) != 0 ? 0 : startIndex;
        int resolvedEnd = (mask & 2) != 0 ? receiver.getSize() - 1 : endIndex;
        receiver.forEach(resolvedStart, resolvedEnd, block);
    }
}

/*
 * Reads a LongState three ways: as a boxed Long, as a plain Object, and as a primitive long.
 */
package talvator.dars;

import androidx.compose.runtime.LongState;
import androidx.compose.runtime.snapshots.AutoboxingStateValueProperty;

import org.jetbrains.annotations.NotNull;

public final class LongStateHelper {
    @AutoboxingStateValueProperty(preferredPropertyName = "longValue")
    @NotNull
    public static Long getLongValue(LongState longState) {
        return longState.getLongValue();
    }

    public static Object getValue(LongState longState) {
        return longState.getValue();
    }

    public static long getLongValueCompat(LongState longState) {
        // Unboxes the Long from getLongValue, so the value makes a round trip through boxing.
        return getLongValue(longState);
    }
}

/*
 * Static readers for a Compose IntState. getIntValueBoxed boxes the primitive value, getValue
 * returns the generic boxed value, and getIntValue unboxes the result of getIntValueBoxed.
 */
package talvator.dars;

import androidx.compose.runtime.IntState;
import androidx.compose.runtime.snapshots.AutoboxingStateValueProperty;

import org.jetbrains.annotations.NotNull;

public final class IntStateAccessors {
    @AutoboxingStateValueProperty(preferredPropertyName = "intValue")
    @NotNull
    public static Integer getIntValueBoxed(IntState intState) {
        return intState.getIntValue();
    }

    public static Object getValue(IntState intState) {
        return intState.getValue();
    }

    public static int getIntValue(IntState intState) {
        // Goes through the boxed getter, so the int is boxed and then unboxed again.
        return getIntValueBoxed(intState);
    }
}

/*
 * Reads a DoubleState's value through static helpers as a boxed Double, as the value from
 * getValue_2, or as a primitive double.
 */
package talvator.dars;

import androidx.compose.runtime.DoubleState;
import androidx.compose.runtime.snapshots.AutoboxingStateValueProperty;

import org.jetbrains.annotations.NotNull;

/** Static accessors for {@link DoubleState} values. */
public final class DoubleStateAccessor {

    @AutoboxingStateValueProperty(
            preferredPropertyName = "doubleValue"
    )
    @NotNull
    public static Double getDoubleValueBoxed(DoubleState instance) {
        return instance.getDoubleValue();
    }

    public static Object getBoxedValue(DoubleState instance) {
        return instance.getValue();
    }

    public static double getDoubleValuePrimitive(DoubleState state) {
        // Auto-unboxes the Double returned by getDoubleValueBoxed.
        return getDoubleValueBoxed(state);
    }
}

/*
 * Reads a Compose FloatState as a boxed Float, as a primitive float by auto-unboxing that Float,
 * or through getValue_2 as a plain Object.
 */
package talvator.dars;

import androidx.compose.runtime.FloatState;
import androidx.compose.runtime.snapshots.AutoboxingStateValueProperty;

import org.jetbrains.annotations.NotNull;

public final class FloatStateHelper {

    @AutoboxingStateValueProperty(
            preferredPropertyName = "floatValue"
    )
    @NotNull
    public static Float floatValue(FloatState floatState) {
        return floatState.getFloatValue();
    }

    public static float unboxFloatValue(FloatState floatState) {
        // Goes through floatValue, so the same float is boxed and then unboxed.
        return floatValue(floatState);
    }

    public static Object value(FloatState floatState) {
        return floatState.getValue();
    }
}

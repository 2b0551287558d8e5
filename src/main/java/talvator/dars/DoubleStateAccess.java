/*
 * Static accessors for a MutableDoubleState that read and write its value either as a primitive
 * double or as a boxed object, with compat variants layered on the annotated pair.
 */
package talvator.dars;

import androidx.compose.runtime.MutableDoubleState;
import androidx.compose.runtime.snapshots.AutoboxingStateValueProperty;

import org.jetbrains.annotations.NotNull;

public final class DoubleStateAccess {

    @NotNull
    @AutoboxingStateValueProperty(preferredPropertyName = "doubleValue")
    public static Double getDoubleValue(MutableDoubleState mutableDoubleState) {
        // Boxes the primitive state value, so each read allocates or reuses a cached Double.
        return Double.valueOf(mutableDoubleState.getDoubleValue());
    }

    public static Object getBoxedValue(MutableDoubleState mutableDoubleState) {
        return mutableDoubleState.getValue();
    }

    @AutoboxingStateValueProperty(preferredPropertyName = "doubleValue")
    public static void setDoubleValue(MutableDoubleState mutableDoubleState, double value) {
        mutableDoubleState.setDoubleValue(value);
    }

    public static void setBoxedValue(MutableDoubleState mutableDoubleState, Object value) {
        // The cast needs a Number: a non-numeric value throws ClassCastException and null throws
        // NullPointerException before the state changes.
        mutableDoubleState.setValue(((Number) value).doubleValue());
    }

    public static double getDoubleValueCompat(MutableDoubleState mutableDoubleState) {
        // Goes through the boxing getter and unboxes again, so the result equals getDoubleValue on
        // the state.
        return getDoubleValue(mutableDoubleState);
    }

    public static void setDoubleValueCompat(MutableDoubleState mutableDoubleState, double value) {
        setDoubleValue(mutableDoubleState, value);
    }
}

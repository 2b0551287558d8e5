/*
 * Static read and write helpers for a Compose MutableLongState. The Object-typed pair uses the
 * generic value property and the Long pair uses longValue. readLongValue and writeLongValue only
 * delegate to the longValue pair.
 */
package talvator.dars;

import androidx.compose.runtime.MutableLongState;
import androidx.compose.runtime.snapshots.AutoboxingStateValueProperty;

import org.jetbrains.annotations.NotNull;

public final class MutableLongStateKt {

	public static Object getValue(MutableLongState mutableLongState) {
        return mutableLongState.getValue();
    }

	public static void setValue(MutableLongState mutableLongState, Object value) {
        // Accepts any Number and narrows it with longValue(), so 2.9 is stored as 2. A non-Number
        // throws ClassCastException and null throws NullPointerException.
        mutableLongState.setValue(((Number) value).longValue());
    }

	@AutoboxingStateValueProperty(preferredPropertyName = "longValue")
	@NotNull
    public static Long getLongValue(MutableLongState mutableLongState) {
        return mutableLongState.getLongValue();
    }

	@AutoboxingStateValueProperty(preferredPropertyName = "longValue")
	public static void setLongValue(MutableLongState mutableLongState, long value) {
        mutableLongState.setLongValue(value);
    }

	public static long readLongValue(MutableLongState mutableLongState) {
        return getLongValue(mutableLongState);
    }

	public static void writeLongValue(MutableLongState mutableLongState, long value) {
        setLongValue(mutableLongState, value);
    }

}

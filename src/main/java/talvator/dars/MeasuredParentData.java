package talvator.dars;

import androidx.compose.ui.layout.Measured;

import org.jetbrains.annotations.Nullable;

/**
 * Parent data lookup for a {@link Measured}.
 */
public final class MeasuredParentData {
    /**
     * Returns parent data for a measured element; always null here.
     */
    @Nullable public static Object parentDataOf(Measured receiver) { return null;
    }
}

package talvator.dars;

import androidx.compose.ui.layout.Measured;

import atak.core.aqq;

/**
 * Parent data lookup for a {@link Measured}.
 */
public final class MeasuredParentData {
    /**
     * Returns parent data for a measured element; always null here.
     */
    @aqq public static Object parentDataOf(Measured receiver) { return null;
    }
}

/*
 * getPlacementBlock ignores its MeasureResult and always returns null.
 */
package talvator.dars;

import androidx.compose.ui.layout.MeasureResult;

import org.jetbrains.annotations.Nullable;

import kotlin.jvm.functions.Function1;

public final class MeasureResultAccessors {
    @Nullable
    public static Function1 getPlacementBlock(MeasureResult measureResult) {
        return null;
    }
}

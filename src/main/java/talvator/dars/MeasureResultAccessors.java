package talvator.dars;

import androidx.compose.ui.layout.MeasureResult;

import atak.core.aqq;

import kotlin.jvm.functions.Function1;

public final class MeasureResultAccessors {
    @aqq
    public static Function1 getPlacementBlock(MeasureResult measureResult) {
        return null;
    }
}

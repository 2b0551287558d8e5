/*
 * Reports spacing for an arrangement usable in either direction, with getSpacing delegating to
 * zeroSpacing.
 */
package talvator.dars;

import androidx.compose.foundation.layout.Arrangement;
import androidx.compose.ui.unit.Dp;

public final class VerticalArrangementSpacing {

    public static float getSpacing(Arrangement.HorizontalOrVertical arrangement) {
        return zeroSpacing(arrangement);
    }

    public static float zeroSpacing(Arrangement.HorizontalOrVertical arrangement) {
        // Always zero dp, whatever arrangement is passed.
        return Dp.constructor_impl(0);
    }
}

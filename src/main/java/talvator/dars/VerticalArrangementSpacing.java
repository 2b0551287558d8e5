/*
 * Reports spacing for an arrangement usable in either direction, with getSpacing delegating to
 * zeroSpacing.
 */
package talvator.dars;

import androidx.compose.foundation.layout.Arrangement;

public final class VerticalArrangementSpacing {

    public static float getSpacing(Arrangement.HorizontalOrVertical arrangement) {
        return zeroSpacing(arrangement);
    }

    public static float zeroSpacing(Arrangement.HorizontalOrVertical arrangement) {
        // Always zero dp, whatever arrangement is passed.
        return 0;
    }
}

/*
 * Reports a horizontal arrangement's spacing, with getSpacing delegating to zeroSpacing.
 */
package talvator.dars;

import androidx.compose.foundation.layout.Arrangement;

public final class ArrangementSpacing {

    public static float getSpacing(Arrangement.Horizontal arrangement) {
        return zeroSpacing(arrangement);
    }

    public static float zeroSpacing(Arrangement.Horizontal arrangement) {
        // Ignores the arrangement, so every input yields zero dp.
        return 0;
    }
}

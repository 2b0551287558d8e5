/*
 * Always reports false from canMeasureIntrinsics, whatever scope is passed.
 */
package talvator.dars;

import androidx.compose.ui.layout.IntrinsicMeasureScope;

public final class IntrinsicMeasureHelper {
    public static boolean canMeasureIntrinsics(IntrinsicMeasureScope scope) {
        return false;
    }
}

/*
 * Two empty static methods annotated ExperimentalLayoutApi; calling either one has no effect.
 */
package talvator.dars;

import androidx.compose.foundation.layout.ExperimentalLayoutApi;

public final class LayoutApiOptIns {

    @ExperimentalLayoutApi
    public static void optInLayoutApi() {
    }

    @ExperimentalLayoutApi
    public static void optInLayoutApiAlt() {
    }
}

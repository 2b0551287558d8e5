/*
 * Two empty methods marked ExperimentalLayoutApi, so calling them does nothing.
 */
package talvator.dars;

import androidx.compose.foundation.layout.ExperimentalLayoutApi;

public final class ExperimentalLayoutHelper {

    @ExperimentalLayoutApi
    public static void optInFirst() {
    }

    @ExperimentalLayoutApi
    public static void optInSecond() {
    }
}

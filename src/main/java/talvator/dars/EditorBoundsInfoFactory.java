/*
 * Returns a new, unfilled EditorBoundsInfo.Builder for the caller to set up and build.
 */
package talvator.dars;

import android.view.inputmethod.EditorBoundsInfo;

public final class EditorBoundsInfoFactory {
    public static EditorBoundsInfo.Builder createBuilder() {
        return new EditorBoundsInfo.Builder();
    }
}

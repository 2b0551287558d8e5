/*
 * Gives Java a static way to call cancelFocusChange on a Compose focus enter/exit scope, marked
 * both deprecated and experimental; a null scope throws NullPointerException.
 */
package talvator.dars;

import androidx.compose.ui.ExperimentalComposeUiApi;
import androidx.compose.ui.focus.FocusEnterExitScope;

import kotlin.ReplaceWith;

/**
 * Java wrapper around {@code FocusEnterExitScope.cancelFocusChange()}.
 */
public final class FocusCancelHelper {
    @kotlin.Deprecated(message = "Use cancelFocusChange instead", replaceWith = @ReplaceWith(expression = "cancelFocusChange", imports = {}))
    @ExperimentalComposeUiApi
    public static void cancelFocusChange(FocusEnterExitScope scope) {
        scope.cancelFocusChange();
    }
}

/*
 * Lookups from a Compose ViewRootForInspector to its compose view and root view. Both find methods
 * ignore their argument and return null, and the get methods only forward to them, so every result
 * is null.
 */
package talvator.dars;

import android.view.View;

import androidx.compose.ui.platform.AbstractComposeView;
import androidx.compose.ui.platform.ViewRootForInspector;

import org.jetbrains.annotations.Nullable;

public final class ViewRootAccessors {
    @Nullable
    public static AbstractComposeView findComposeView(ViewRootForInspector viewRoot) {
        return null;
    }

    @Nullable
    public static View findRootView(ViewRootForInspector viewRoot) {
        return null;
    }

    public static AbstractComposeView getComposeView(ViewRootForInspector viewRoot) {
        return findComposeView(viewRoot);
    }

    public static View getRootView(ViewRootForInspector viewRoot) {
        return findRootView(viewRoot);
    }
}

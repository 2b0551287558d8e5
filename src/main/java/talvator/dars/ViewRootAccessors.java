package talvator.dars;

import android.view.View;

import androidx.compose.ui.platform.AbstractComposeView;
import androidx.compose.ui.platform.ViewRootForInspector;

import atak.core.aqq;

public final class ViewRootAccessors {
    @aqq
    public static AbstractComposeView findComposeView(ViewRootForInspector viewRoot) {
        return null;
    }

    @aqq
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

/*
 * A static factory passing view, local visible rectangle, window position and callback directly to
 * Android's ScrollCaptureTarget constructor.
 */
package talvator.dars;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.ScrollCaptureCallback;
import android.view.ScrollCaptureTarget;
import android.view.View;

public final class ScrollCaptureTargets {
    public static ScrollCaptureTarget createScrollCaptureTarget(View view, Rect localVisibleRect, Point positionInWindow, ScrollCaptureCallback callback) {
        return new ScrollCaptureTarget(view, localVisibleRect, positionInWindow, callback);
    }
}

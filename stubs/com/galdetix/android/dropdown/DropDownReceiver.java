/*
 * Stand-in for the host app: a receiver that opens a drop-down panel. showDropDown adds the given
 * view to the host activity's window (the map view's context), sized by the fractions given for
 * landscape (width, height) or portrait, replacing the panel this receiver showed before.
 */
package com.galdetix.android.dropdown;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.galdetix.android.maps.MapView;

public abstract class DropDownReceiver extends BroadcastReceiver {

    public static final double FULL_WIDTH = 1.0;
    public static final double HALF_WIDTH = 0.5;
    public static final double FULL_HEIGHT = 1.0;
    public static final double HALF_HEIGHT = 0.5;

    private final MapView mapView;
    private View shown;

    protected DropDownReceiver(MapView mapView) {
        this.mapView = mapView;
    }

    public MapView getMapView() {
        return mapView;
    }

    /** Releases what the receiver holds; called when the host disposes it. */
    protected abstract void disposeImpl();

    /** Called by the host when the receiver's component is destroyed. */
    public void dispose() {
        removeShown();
        disposeImpl();
    }

    /**
     * Shows the view in the host's window: landscapeWidth x landscapeHeight of the screen in
     * landscape, portraitWidth x portraitHeight in portrait.
     */
    public void showDropDown(View view, double landscapeWidth, double landscapeHeight,
            double portraitWidth, double portraitHeight, boolean ignoreBackButton,
            DropDown.OnStateListener listener) {
        removeShown();
        Activity activity = (Activity) mapView.getContext();
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        boolean landscape = activity.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        double w = landscape ? landscapeWidth : portraitWidth;
        double h = landscape ? landscapeHeight : portraitHeight;
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                w >= 1.0 ? ViewGroup.LayoutParams.MATCH_PARENT : (int) (dm.widthPixels * w),
                h >= 1.0 ? ViewGroup.LayoutParams.MATCH_PARENT : (int) (dm.heightPixels * h),
                landscape ? Gravity.END : Gravity.BOTTOM);
        activity.addContentView(view, lp);
        shown = view;
        if (listener != null) listener.onDropDownVisible(true);
    }

    private void removeShown() {
        if (shown != null && shown.getParent() instanceof ViewGroup) {
            ((ViewGroup) shown.getParent()).removeView(shown);
        }
        shown = null;
    }
}

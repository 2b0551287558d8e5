/*
 * Stand-in for the host app: a widget drawn over the map, with click and long-press listeners
 * and a visibility flag.
 */
package com.galdetix.android.widgets;

import android.view.MotionEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class s {

    /** Told when the widget is clicked. */
    public interface b {
        void onMapWidgetClick(s widget, MotionEvent event);
    }

    /** Told when the widget is long-pressed. */
    public interface c {
        void a(s widget);
    }

    private final List<b> clickListeners = new CopyOnWriteArrayList<>();
    private final List<c> longPressListeners = new CopyOnWriteArrayList<>();
    private volatile boolean visible = true;

    public void a(b listener) {
        clickListeners.add(listener);
    }

    public void a(c listener) {
        longPressListeners.add(listener);
    }

    /** Shows or hides the widget. */
    public void a_(boolean visible) {
        this.visible = visible;
    }
}

/*
 * Stand-in for the host app: a layout of widgets over the map.
 */
package com.galdetix.android.widgets;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class q extends s {

    private final List<s> children = new CopyOnWriteArrayList<>();

    /** Adds a widget. */
    public void a(s widget) {
        children.add(widget);
    }

    /** Removes a widget. */
    public void b(s widget) {
        children.remove(widget);
    }
}

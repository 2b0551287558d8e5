/*
 * Stand-in for the host app: the root widget layout over the map, with one layout per screen
 * position.
 */
package com.galdetix.android.widgets;

public class y extends q {

    private final q[] layouts = new q[9];

    /** The layout at the given screen position. */
    public synchronized q g(int position) {
        if (layouts[position] == null) {
            layouts[position] = new q();
            a(layouts[position]);
        }
        return layouts[position];
    }
}

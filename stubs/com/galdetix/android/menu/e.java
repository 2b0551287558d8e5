/*
 * Stand-in for the host app: a map menu, a list of menu items.
 */
package com.galdetix.android.menu;

import java.util.ArrayList;
import java.util.List;

public class e {

    private final List<b> items = new ArrayList<>();

    /** Adds an item. */
    public void a(b item) {
        items.add(item);
    }

    /** The menu's items. */
    public List<b> getItems() {
        return new ArrayList<>(items);
    }
}

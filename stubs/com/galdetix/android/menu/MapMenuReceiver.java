/*
 * Stand-in for the host app: the registry of map menu factories. When the host opens a menu for
 * a map item it asks the factories in the order they were registered; the first menu given wins.
 */
package com.galdetix.android.menu;

import com.galdetix.android.maps.am;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MapMenuReceiver {

    private static final MapMenuReceiver INSTANCE = new MapMenuReceiver();

    private final List<d> factories = new CopyOnWriteArrayList<>();

    private MapMenuReceiver() {
    }

    public static MapMenuReceiver getInstance() {
        return INSTANCE;
    }

    public void registerMapMenuFactory(d factory) {
        factories.add(factory);
    }

    public void unregisterMapMenuFactory(d factory) {
        factories.remove(factory);
    }

    /** The menu for the item, from the first factory that gives one; null when none does. */
    public e getMenu(am item) {
        for (d f : factories) {
            e menu = f.a(item);
            if (menu != null) return menu;
        }
        return null;
    }
}

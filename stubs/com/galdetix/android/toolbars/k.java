/*
 * Stand-in for the host app: a range and bearing line between two points on the map.
 */
package com.galdetix.android.toolbars;

import com.galdetix.android.maps.am;
import com.galdetix.android.maps.ar;
import com.galdetix.android.maps.ay;

public class k extends am {

    private final ay from;
    private final ay to;

    private k(String uid, ay from, ay to) {
        super(uid);
        this.from = from;
        this.to = to;
    }

    /** A new line from one item to the other; the flag asks for it to follow the items. */
    public static k a(String uid, ar from, ay to, boolean follow) {
        return new k(uid, from, to);
    }
}

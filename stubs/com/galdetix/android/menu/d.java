/*
 * Stand-in for the host app: a factory of map menus; a(item) gives the item's menu or null.
 */
package com.galdetix.android.menu;

import com.galdetix.android.maps.am;

public interface d {

    e a(am item);
}

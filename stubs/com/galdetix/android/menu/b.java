/*
 * Stand-in for the host app: a map menu item with an action and an icon.
 */
package com.galdetix.android.menu;

import android.content.Context;

import atak.core.akj;

import com.galdetix.android.widgets.ai;

public class b {

    private final Context context;
    private akj.a action;
    private ai icon;

    public b(Context context) {
        this.context = context;
    }

    /** Sets the item's action. */
    public void a(akj.a action) {
        this.action = action;
    }

    /** Sets the item's icon. */
    public void a(ai icon) {
        this.icon = icon;
    }

    /** Called by the host when the item is tapped for the target: runs the action if it applies. */
    public void onTap(Object target) {
        if (action != null && action.a(target)) action.b(target);
    }
}

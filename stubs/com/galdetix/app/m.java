/*
 * Stand-in for the host app: its resource ids; h holds the drawables. team_human points at a
 * framework drawable, so a notification posted with it has a valid icon in any package.
 */
package com.galdetix.app;

public final class m {

    private m() {
    }

    public static final class h {
        public static final int team_human = android.R.drawable.ic_menu_myplaces;

        private h() {
        }
    }
}

/*
 * Stand-in for the host app: a drop-down panel, whose state changes go to an OnStateListener.
 */
package com.galdetix.android.dropdown;

public class DropDown {

    /** Told of the drop-down's state changes. */
    public interface OnStateListener {
        void onDropDownSelectionRemoved();

        void onDropDownVisible(boolean visible);

        void onDropDownSizeChanged(double width, double height);

        void onDropDownClose();
    }
}

/*
 * Stand-in for the host app: its communications component, through which CoT listeners are
 * reached.
 */
package com.galdetix.comms;

public final class CommsMapComponent {

    private static final g COT_SERVICE = new g();

    private CommsMapComponent() {
    }

    /** The CoT service's listener list. */
    public static g c() {
        return COT_SERVICE;
    }
}

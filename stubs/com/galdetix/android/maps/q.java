/*
 * Stand-in for the host app: a plain named map group.
 */
package com.galdetix.android.maps;

public class q extends ak {

    public q(String name) {
        super(name);
    }
}

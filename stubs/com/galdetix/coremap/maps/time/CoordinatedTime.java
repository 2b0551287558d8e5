/*
 * Stand-in for the host app: a point in time, taken from the device clock when constructed.
 */
package com.galdetix.coremap.maps.time;

public class CoordinatedTime {

    private final long milliseconds;

    public CoordinatedTime() {
        this.milliseconds = System.currentTimeMillis();
    }

    public long getMilliseconds() {
        return milliseconds;
    }
}

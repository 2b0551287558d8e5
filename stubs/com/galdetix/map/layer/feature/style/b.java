/*
 * Stand-in for the host app: a feature style with one colour; a() gives it.
 */
package com.galdetix.map.layer.feature.style;

public class b extends Style {

    private final int color;

    public b(int color) {
        this.color = color;
    }

    /** The colour. */
    public int a() {
        return color;
    }
}

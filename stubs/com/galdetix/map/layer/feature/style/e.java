/*
 * Stand-in for the host app: a feature style with one colour; a() gives it.
 */
package com.galdetix.map.layer.feature.style;

public class e extends Style {

    private final int color;

    public e(int color) {
        this.color = color;
    }

    /** The colour. */
    public int a() {
        return color;
    }
}

/*
 * Stand-in for the host app: a text widget with a background colour, margins, padding, a name
 * and a text colour.
 */
package com.galdetix.android.widgets;

import com.galdetix.android.maps.MapTextFormat;

public class ae extends s {

    private volatile String text;
    private final MapTextFormat format;
    private final int backgroundColor;
    private volatile String name;
    private volatile int color = 0xFFFFFFFF;
    private final float[] margins = new float[4];
    private final float[] padding = new float[4];

    public ae(String text, MapTextFormat format, int backgroundColor) {
        this.text = text;
        this.format = format;
        this.backgroundColor = backgroundColor;
    }

    /** Sets the widget's name. */
    public void e(String name) {
        this.name = name;
    }

    /** Sets the margins: left, top, right, bottom. */
    public void b(float left, float top, float right, float bottom) {
        margins[0] = left;
        margins[1] = top;
        margins[2] = right;
        margins[3] = bottom;
    }

    /** Sets the padding: left, top, right, bottom. */
    public void a(float left, float top, float right, float bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    /** Sets the text. */
    public void b(String text) {
        this.text = text;
    }

    /** Sets the text colour. */
    public void a(int color) {
        this.color = color;
    }
}

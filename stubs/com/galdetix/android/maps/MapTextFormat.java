/*
 * Stand-in for the host app: the typeface and size of text drawn on the map.
 */
package com.galdetix.android.maps;

import android.graphics.Typeface;

public class MapTextFormat {

    private final Typeface typeface;
    private final int fontSize;

    public MapTextFormat(Typeface typeface, int fontSize) {
        this.typeface = typeface;
        this.fontSize = fontSize;
    }
}

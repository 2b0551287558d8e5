/*
 * Stand-in for the host app: a style made of other styles; a() counts them, a(i) gives one.
 */
package com.galdetix.map.layer.feature.style;

import java.util.ArrayList;
import java.util.List;

public class d extends Style {

    private final List<Style> styles;

    public d(List<Style> styles) {
        this.styles = new ArrayList<>(styles);
    }

    public int a() {
        return styles.size();
    }

    public Style a(int i) {
        return styles.get(i);
    }
}

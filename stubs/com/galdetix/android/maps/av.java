/*
 * Stand-in for the host app: a shape made of several drawn lines.
 */
package com.galdetix.android.maps;

import com.galdetix.coremap.maps.coords.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class av extends be {

    private final List<com.galdetix.android.drawing.mapItems.c> lines;

    public av(String uid, List<com.galdetix.android.drawing.mapItems.c> lines) {
        super(uid);
        this.lines = new ArrayList<>(lines);
    }

    /** The lines the shape is made of. */
    public Iterable<com.galdetix.android.drawing.mapItems.c> c() {
        return new ArrayList<>(lines);
    }

    /** Every point of every line, in order. */
    @Override
    public GeoPoint[] getPoints() {
        List<GeoPoint> all = new ArrayList<>();
        for (com.galdetix.android.drawing.mapItems.c l : lines) {
            for (GeoPoint p : l.getPoints()) all.add(p);
        }
        return all.toArray(new GeoPoint[0]);
    }
}

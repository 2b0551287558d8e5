/*
 * Stand-in for the host app: a map marker with an icon, a colour, a track (heading and speed),
 * style bits and label switches.
 */
package com.galdetix.android.maps;

import com.galdetix.coremap.maps.assets.Icon;
import com.galdetix.coremap.maps.coords.GeoPoint;

public class ar extends ay {

    private volatile Icon icon;
    private volatile int color = 0xFFFFFFFF;
    private volatile double trackHeading = Double.NaN;
    private volatile double trackSpeed = Double.NaN;
    private volatile int style;
    private volatile boolean alwaysShowText;
    private volatile boolean showLabel = true;

    public ar(GeoPoint point, String uid) {
        super(point, uid);
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public double getTrackHeading() {
        return trackHeading;
    }

    public double getTrackSpeed() {
        return trackSpeed;
    }

    public void setTrack(double heading, double speed) {
        this.trackHeading = heading;
        this.trackSpeed = speed;
    }

    public int getStyle() {
        return style;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public void setAlwaysShowText(boolean alwaysShowText) {
        this.alwaysShowText = alwaysShowText;
    }

    public void setShowLabel(boolean showLabel) {
        this.showLabel = showLabel;
    }
}

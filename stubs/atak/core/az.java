/*
 * Stand-in for the host app: makes the field-of-view sector of a marker, with uid
 * marker uid + "-fov", coloured by the given RGBA (0 to 1) and put in the marker's group.
 */
package atak.core;

import android.graphics.Color;

import com.galdetix.android.maps.ak;
import com.galdetix.android.maps.ar;
import com.galdetix.android.maps.bd;

public final class az {

    private az() {
    }

    /** A new sector for the marker; with addToMap it joins the marker's group. */
    public static bd a(ar marker, double azimuth, double fov, double range, float[] rgba,
            boolean addToMap) {
        bd sector = new bd(marker.getUID() + "-fov", marker);
        sector.a((int) azimuth, (float) fov, (float) range);
        sector.setStrokeColor(Color.argb(Math.round(rgba[3] * 255), Math.round(rgba[0] * 255),
                Math.round(rgba[1] * 255), Math.round(rgba[2] * 255)));
        sector.a(rgba[3]);
        ak group = marker.getGroup();
        if (addToMap && group != null) group.d(sector);
        return sector;
    }
}

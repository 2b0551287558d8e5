/*
 * Stand-in for the host app: turns a map item into a CoT event. The uid, type and title come
 * from the item; how, time, start and stale from its meta ("how", and epoch-millisecond "time",
 * "start", "stale", defaulting to now and now + 2 minutes); the point from a point item or the
 * first point of a shape. A marker's detail gets its callsign and whatever the registered
 * detail handlers add.
 */
package com.galdetix.android.importexport;

import atak.core.ao;

import com.galdetix.android.maps.am;
import com.galdetix.android.maps.ar;
import com.galdetix.android.maps.ay;
import com.galdetix.android.maps.be;
import com.galdetix.coremap.cot.event.CotDetail;
import com.galdetix.coremap.cot.event.CotEvent;
import com.galdetix.coremap.maps.coords.GeoPoint;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class e {

    private e() {
    }

    /** The item as a CoT event; null when it has no type. */
    public static CotEvent a(am item) {
        if (item.getType() == null) return null;
        long now = System.currentTimeMillis();
        GeoPoint point = null;
        if (item instanceof ay) {
            point = ((ay) item).getPoint();
        } else if (item instanceof be) {
            GeoPoint[] pts = ((be) item).getPoints();
            if (pts.length > 0) point = pts[0];
        }
        CotDetail detail = new CotDetail("detail");
        String callsign = item.getMetaString("callsign", item.getTitle());
        if (callsign != null) {
            CotDetail contact = new CotDetail("contact");
            contact.setAttribute("callsign", callsign);
            detail.addChild(contact);
        }
        if (item instanceof ar) ao.a().addDetails((ar) item, detail);
        return new CotEvent(item.getUID(), item.getType(), item.getMetaString("how", "h-g-i-g-o"),
                time(item.getMetaLong("time", now)), time(item.getMetaLong("start", now)),
                time(item.getMetaLong("stale", now + 120_000L)), point, detail);
    }

    private static String time(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }
}

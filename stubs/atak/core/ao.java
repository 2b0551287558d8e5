/*
 * Stand-in for the host app: the registry of CoT detail handlers, each under the detail element
 * name it serves. The host hands each incoming event's detail elements to the handlers registered
 * for them, and lets every handler add to an outgoing marker's detail.
 */
package atak.core;

import com.galdetix.android.cot.i;
import com.galdetix.android.maps.ar;
import com.galdetix.coremap.cot.event.CotDetail;
import com.galdetix.coremap.cot.event.CotEvent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ao {

    private static final ao INSTANCE = new ao();

    private final Map<i, String> handlers = new ConcurrentHashMap<>();

    private ao() {
    }

    public static ao a() {
        return INSTANCE;
    }

    /** Registers the handler for the detail element with the given name. */
    public void a(String elementName, i handler) {
        handlers.put(handler, elementName);
    }

    /** Unregisters the handler. */
    public void a(i handler) {
        handlers.remove(handler);
    }

    /** Hands each element of the event's detail to the handlers registered for its name. */
    public void processDetails(ar marker, CotEvent event) {
        CotDetail detail = event.getDetail();
        if (detail == null) return;
        for (Map.Entry<i, String> e : handlers.entrySet()) {
            CotDetail element = detail.getFirstChildByName(0, e.getValue());
            if (element != null) e.getKey().a(marker, event, element);
        }
    }

    /** Lets every handler add the marker's details to an outgoing event's detail. */
    public void addDetails(ar marker, CotDetail detail) {
        for (i handler : handlers.keySet()) handler.a(marker, detail);
    }
}

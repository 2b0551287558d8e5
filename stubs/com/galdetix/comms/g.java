/*
 * Stand-in for the host app: the CoT service's listener list. The host hands each CoT event it
 * receives from the network to every listener.
 */
package com.galdetix.comms;

import android.os.Bundle;

import com.galdetix.coremap.cot.event.CotEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class g {

    /** Told of each received CoT event. */
    public interface b {
        void a(CotEvent event, Bundle extra);
    }

    private final List<b> listeners = new CopyOnWriteArrayList<>();

    /** Adds a listener. */
    public void a(b listener) {
        listeners.add(listener);
    }

    /** Removes a listener. */
    public void b(b listener) {
        listeners.remove(listener);
    }

    /** Called by the host for each CoT event received from the network. */
    public void onCotEventReceived(CotEvent event, Bundle extra) {
        for (b l : listeners) l.a(event, extra);
    }
}

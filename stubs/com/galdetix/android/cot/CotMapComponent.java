/*
 * Stand-in for the host app: its CoT dispatchers. h() sends events out to the network, i() hands
 * them to the local map. Each keeps, in order, the events it was sent.
 */
package com.galdetix.android.cot;

import com.galdetix.coremap.cot.event.CotEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CotMapComponent {

    /** A CoT dispatcher. */
    public static final class Dispatcher {
        private final List<CotEvent> events = new CopyOnWriteArrayList<>();

        /** Dispatches the event. */
        public void a(CotEvent event) {
            events.add(event);
        }

        /** The events dispatched so far. */
        public List<CotEvent> getEvents() {
            return new ArrayList<>(events);
        }
    }

    private static final Dispatcher INTERNAL = new Dispatcher();
    private static final Dispatcher EXTERNAL = new Dispatcher();

    private CotMapComponent() {
    }

    /** The dispatcher to the network. */
    public static Dispatcher h() {
        return EXTERNAL;
    }

    /** The dispatcher to the local map. */
    public static Dispatcher i() {
        return INTERNAL;
    }
}

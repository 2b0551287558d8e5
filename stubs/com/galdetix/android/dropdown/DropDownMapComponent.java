/*
 * Stand-in for the host app: a map component that owns drop-down receivers. The host calls
 * onCreate when the component starts and onDestroy when it stops; onDestroy runs onDestroyImpl,
 * which unregisters and disposes the receivers registered through registerDropDownReceiver.
 */
package com.galdetix.android.dropdown;

import android.content.Context;
import android.content.Intent;

import com.galdetix.android.ipc.AtakBroadcast;
import com.galdetix.android.maps.MapView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class DropDownMapComponent {

    private final List<DropDownReceiver> receivers = new CopyOnWriteArrayList<>();

    public void onCreate(Context context, Intent intent, MapView view) {
    }

    /** Called by the host when the component stops. */
    public void onDestroy(Context context, MapView view) {
        onDestroyImpl(context, view);
    }

    protected void onDestroyImpl(Context context, MapView view) {
        for (DropDownReceiver r : receivers) {
            AtakBroadcast.getInstance().unregisterReceiver(r);
            r.dispose();
        }
        receivers.clear();
    }

    /** Registers the receiver with the broadcaster for the filter's actions. */
    public void registerDropDownReceiver(DropDownReceiver receiver,
            AtakBroadcast.DocumentedIntentFilter filter) {
        receivers.add(receiver);
        AtakBroadcast.getInstance().registerReceiver(receiver, filter);
    }
}

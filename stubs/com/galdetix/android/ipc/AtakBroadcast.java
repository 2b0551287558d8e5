/*
 * Stand-in for the host app: its in-process broadcaster. Each sent intent is delivered, on the
 * main thread, to every receiver registered for its action, with the map view's context.
 * a() and getInstance() are the same broadcaster, and a(Intent) is the same as sendBroadcast.
 */
package com.galdetix.android.ipc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.galdetix.android.maps.MapView;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AtakBroadcast {

    /** An intent filter for registering with the broadcaster. */
    public static class DocumentedIntentFilter extends IntentFilter {
        public DocumentedIntentFilter() {
        }
    }

    private static final AtakBroadcast INSTANCE = new AtakBroadcast();

    private final Map<BroadcastReceiver, IntentFilter> receivers = new ConcurrentHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private AtakBroadcast() {
    }

    public static AtakBroadcast getInstance() {
        return INSTANCE;
    }

    public static AtakBroadcast a() {
        return INSTANCE;
    }

    public void registerReceiver(BroadcastReceiver receiver, DocumentedIntentFilter filter) {
        receivers.put(receiver, filter);
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        receivers.remove(receiver);
    }

    /** Delivers the intent to the receivers registered for its action. */
    public void sendBroadcast(final Intent intent) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                MapView mv = MapView.getMapView();
                Context context = mv != null ? mv.getContext() : null;
                for (Map.Entry<BroadcastReceiver, IntentFilter> e : receivers.entrySet()) {
                    String action = intent.getAction();
                    if (action != null && e.getValue().hasAction(action)
                            && receivers.containsKey(e.getKey())) {
                        e.getKey().onReceive(context, intent);
                    }
                }
            }
        });
    }

    public void a(Intent intent) {
        sendBroadcast(intent);
    }
}

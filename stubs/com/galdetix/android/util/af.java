/*
 * Stand-in for the host app: its notification helper. a(...) posts an Android notification in
 * the host's channel, from the map view's context. A tap reaches the host's own receiver, which
 * hands the given intent to the host's broadcaster (AtakBroadcast), where the plug-in listens.
 */
package com.galdetix.android.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.galdetix.android.ipc.AtakBroadcast;
import com.galdetix.android.maps.MapView;

public final class af {

    public static final String CHANNEL_ID = "host_notifications";

    /** The host's own action for a notification's tap; the tap intent rides in EXTRA_INTENT. */
    private static final String TAP_ACTION = "com.galdetix.android.util.NOTIFICATION_TAP";

    private static final af INSTANCE = new af();

    /** The application whose tap receiver is registered. */
    private Context tapReceiverContext;

    private af() {
    }

    public static af a() {
        return INSTANCE;
    }

    /** Posts (or replaces) the notification with the given id. */
    public void a(int id, int icon, String title, String text, String subtitle, Intent onTap,
            boolean vibrate) {
        Context context = MapView.getMapView().getContext();
        NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Notifications",
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        Notification.Builder b = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setSubText(subtitle)
                .setAutoCancel(true);
        if (onTap != null) {
            registerTapReceiver(context.getApplicationContext());
            Intent tap = new Intent(TAP_ACTION).setPackage(context.getPackageName())
                    .putExtra(Intent.EXTRA_INTENT, onTap);
            b.setContentIntent(PendingIntent.getBroadcast(context, id, tap,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        if (vibrate) b.setVibrate(new long[] {0, 250});
        nm.notify(id, b.build());
    }

    /** Registers, once for each application, the receiver that hands a tap on to AtakBroadcast. */
    private synchronized void registerTapReceiver(Context app) {
        if (app == tapReceiverContext) return;
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                Intent onTap = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
                if (onTap != null) AtakBroadcast.getInstance().sendBroadcast(onTap);
            }
        }, new IntentFilter(TAP_ACTION), Context.RECEIVER_NOT_EXPORTED);
        tapReceiverContext = app;
    }
}

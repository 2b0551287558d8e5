/*
 * Stand-in for the host app: its notification helper. a(...) posts an Android notification in
 * the host's channel, from the map view's context; a tap sends the given intent as a broadcast.
 */
package com.galdetix.android.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.galdetix.android.maps.MapView;

public final class af {

    public static final String CHANNEL_ID = "host_notifications";

    private static final af INSTANCE = new af();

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
            b.setContentIntent(PendingIntent.getBroadcast(context, id, onTap,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        if (vibrate) b.setVibrate(new long[] {0, 250});
        nm.notify(id, b.build());
    }
}

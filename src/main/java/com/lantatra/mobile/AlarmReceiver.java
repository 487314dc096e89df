/*
 * Turns a fired local-notification alarm, or a push message passed in by PushHandler, into a
 * direct hand-off to the running SGNMobile or else a status-bar notification. The notification's
 * number comes from a shared static counter that rises with each post until
 * resetNumberOfNotifications sets it back to zero. Both methods lock on the class, so a post and a
 * reset cannot interleave.
 */
package com.lantatra.mobile;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.lantatra.pmonicon.R;
import com.mivofen.adx.DeepLinkingActivity;

/**
 * Reached by a local notification's alarm with its "extraData": while the app is in front the
 * notification goes straight in, else a status-bar notification is posted that opens the app.
 */
public class AlarmReceiver extends BroadcastReceiver {
    private static final String CHANNEL = "notifications";
    /**
     * Counts posts since the last reset, so the first post after a reset shows 1.
     */
    private static int numberOfNotifications = 0;

    public static synchronized void resetNumberOfNotifications() {
        numberOfNotifications = 0;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The direct path needs an instance that also reports itself active; otherwise the user
        // sees a status-bar notification.
        if (SGNMobile.activeInstance != null && SGNMobile.activeInstance.isActive()) {
            SGNMobile.activeInstance.processLocalNotification(intent);
        } else {
            Notification notification = new Notification(intent.getStringExtra("extraData"));
            // The intent itself goes along as the extras, so extraData reaches DeepLinkingActivity
            // when the notification is opened.
            postNotification(context, (String) notification.getOriginalMap().get("alertBody"), intent);
        }
    }

    /** Posts a notification whose opening starts the app through DeepLinkingActivity with the intent's extras. */
    static synchronized void postNotification(Context context, String text, Intent extras) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android 8.0, and creating one again with the same id keeps the
        // existing channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent open = new Intent(context, DeepLinkingActivity.class).putExtras(extras).putExtra("openApp", true);
        // The truncated time is both the notification id and the PendingIntent request code, so
        // each post gets its own PendingIntent and FLAG_UPDATE_CURRENT does not overwrite an
        // earlier notification's extras.
        int id = (int) System.currentTimeMillis();
        PendingIntent pending = PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_UPDATE_CURRENT);
        manager.notify(id, new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_gcm_notification)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(text)
                .setNumber(++numberOfNotifications)
                .setContentIntent(pending)
                .setAutoCancel(true)
                .build());
    }
}

/*
 * Runs as a foreground service with an ongoing notification on the silent channel, and also offers
 * static helpers that post and clear the page's notifications. channel creates the alerting or
 * silent channel on Android 8 and later each time it is used, and returns its id for the builder.
 * show posts under the caller's id with all defaults when alert is set, and cancelAll clears the
 * posted notifications. onStartCommand returns START_STICKY so the system restarts the service
 * after killing it.
 */
package com.velvefen.customer.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.velvefen.customer.R;

// Keeps the app in the foreground, with an ongoing notification, while a main screen runs.
public class Notifiservice extends Service {
    private static final String CHANNEL_ID = "customer";
    private static final String SILENT_CHANNEL_ID = "customer_silent";
    /**
     * Fixed id of the foreground notification; a show call with id 1 would replace its content.
     */
    private static final int NOTIFICATION_ID = 1;

    // The app's alerting or silent notification channel (created on Android 8 and later,
    // where the channel, not setDefaults, decides on sound and vibration).
    private static String channel(Context context, boolean alert) {
        String id = alert ? CHANNEL_ID : SILENT_CHANNEL_ID;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(id, context.getString(R.string.app_name),
                    alert ? NotificationManager.IMPORTANCE_DEFAULT : NotificationManager.IMPORTANCE_LOW));
        }
        return id;
    }

    // Shows a notification of the page's, with sound and vibration when alert is set.
    public static void show(Context context, String title, String text, long id, boolean alert) {
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The cast keeps the low 32 bits of the long, so two ids that differ only above those bits
        // share one notification slot.
        manager.notify((int) id, new NotificationCompat.Builder(context, channel(context, alert))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setDefaults(alert ? Notification.DEFAULT_ALL : 0)
                .setAutoCancel(true)
                .build());
    }

    // Removes the page's notifications; the foreground one stays.
    public static void cancelAll(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Built on the silent channel, so the running notice makes no sound or vibration.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, channel(this, false))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("正在运行")
                .setOngoing(true)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // true also removes the ongoing notification along with the foreground state.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the main screens only start and stop the service.
        return null;
    }
}

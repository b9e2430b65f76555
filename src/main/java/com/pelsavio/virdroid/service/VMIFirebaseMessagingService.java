/*
 * Turns Firebase Cloud Messaging data messages into local notifications. onMessageReceived passes
 * any non-empty data map to handleDataPayload. That method takes the package name from "body" and
 * the title from "title", updates the badge from "badge" and picks a sound from "voice".
 * showNotification then posts a notification that opens PagedLauncher with that package name and
 * briefly wakes the screen. Notification ids and PendingIntent request codes come from counters in
 * LimitConfig that are advanced on every message.
 */
package com.pelsavio.virdroid.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pelsavio.virdroid.launcher.AppInfoDatabase;
import com.pelsavio.virdroid.launcher.PagedLauncher;
import com.pelsavio.virdroid.util.LimitConfig;
import com.pelsavio.virdroid.vds.misc.NotificationChannel;
import com.pelsavio.vmi.android.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * This is a listener service for Firebase Cloud Messaging.
 *
 */
public class VMIFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Show the notification via Android Notification Manager.
     *
     * @param context context
     * @param id      notification ID to associate with this notification
     * @param title   notification title
     * @param text    notification text
     * @param ticker  notification ticker
     * @param sound   notification sound, if any
     * @param pkgName package name passed to the launcher when the notification is tapped
     */
    private static void showNotification(Context context, int id, CharSequence title,
                                         CharSequence text, CharSequence ticker, Uri sound, String pkgName)
    {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns without posting anything if the system gives no NotificationManager.
        if (notificationManager == null) {
            return;
        }

        Intent startAppIntent = new Intent(context, PagedLauncher.class);

        // The package name from the payload's "body" reaches PagedLauncher as the "packagename"
        // extra, and may be null.
        startAppIntent.putExtra("packagename", pkgName);

        // A fresh request code per notification matters: intents that differ only in extras would
        // otherwise share one PendingIntent, and FLAG_UPDATE_CURRENT would overwrite the package
        // name of earlier notifications.
        PendingIntent startAppPendingIntent =
                PendingIntent.getActivity(context, LimitConfig.nextRequestCode++, startAppIntent, 
                        PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder = new Notification.Builder(context).setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_notification_smw)
                .setContentTitle(title)
                .setContentText(text)
                .setTicker(ticker)
                .setContentIntent(startAppPendingIntent);
        // When no sound is passed, setSound is not called at all.
        if (sound != null) {
            builder.setSound(sound);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("Notification");
        }
        notificationManager.notify(id, builder.build());

        // Wake the screen for one second.
        PowerManager powerManager =
                (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            // Acquiring with a timeout releases the lock on its own, so no release call is needed.
            powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK |
                    PowerManager.ACQUIRE_CAUSES_WAKEUP, "vmi:wakelocktag").acquire(1000);
        }
    }

    private void handleDataPayload(Map payloads) {
        Context context = getApplicationContext();
        String title, text, ticker;
        // "body" carries the package name used both for the badge and for the launch intent.
        String pkgName = (String) payloads.get("body");
        title = (String) payloads.get("title");
        // For example, at 14:05:09 the ticker ends with "14:05:09.".
        String timeStamp = new SimpleDateFormat("HH:mm:ss").format(new Date());
        timeStamp += ".";
        text = context.getString(R.string.notification_text_new);
        ticker = context.getString(R.string.notification_ticker_new) + timeStamp;
        try {
            // A missing or non-numeric badge makes parseInt throw. The catch skips the badge
            // update and broadcast but still shows the notification.
            int number = Integer.parseInt((String) payloads.get("badge"));
            AppInfoDatabase.getInstance().updateBadge(pkgName, number);
            NotificationChannel.broadcastBadgeUpdate(context, pkgName, number);
        } catch (Exception e) {
            Log.d("MessagingService", "", e);
        }

        Uri sound = null;
        try {
            // Only a "voice" of 1 selects the default notification sound; any other value, a
            // missing key or a parse error leaves it null.
            if (Integer.parseInt((String) payloads.get("voice")) == 1) {
                sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
        } catch (Exception e) {
            Log.d("MessagingService", "", e);
        }
        // Each message gets the next id, so new notifications don't replace earlier ones.
        showNotification(context, LimitConfig.nextNotificationId++, title, text, ticker, sound, pkgName);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {

        Log.d("MessagingService", "From: " + message.getFrom());

        // Check if message contains a data payload.
        if (message.getData().size() > 0) {
            // An empty data map is only logged and shows no notification.
            Map payloads = message.getData();
            Log.i("MessagingService", "FCM Message data payload: " + payloads);
            handleDataPayload(payloads);
        } else {
            Log.i("MessagingService", "Empty data payload");
        }
    }
}

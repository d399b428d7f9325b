/*
 * Builds and posts the one status notification of the multiplayer service under the id
 * R.string.multiplayer_service. show, hide and clear only change the stored Notification and the
 * hidden flag. Nothing reaches NotificationManager until a Message is handled: handleMessage then
 * posts the stored notification, or cancels it when it is cleared or hidden. Because the
 * no-argument Handler constructor is used, messages run on the looper of the constructing thread.
 * On API 26 and later, the constructor first registers the channel that the notifications use.
 */
package com.melmerel.mpserver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import androidx.core.app.NotificationCompat;

import com.melmerel.quiz.MainActivity;
import com.melmerel.quiz.R;

public class NotificationController extends Handler {
    private NotificationManager notificationManager;
    private Notification notification;
    /**
     * Set by hide and reset by show, so the notification can be cancelled while it stays available
     * through getNotification.
     */
    private boolean hidden = false;
    private final String channelName;

    private final String channelId;
    private Service service;

    /**
     * The channel uses default importance, with lights and vibration off and private visibility on
     * the lock screen.
     */
    private void createChannel() {
        NotificationChannel channel = new NotificationChannel(channelId, channelName,
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.enableLights(false);
        channel.enableVibration(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationManager.createNotificationChannel(channel);
    }

    public void hide() {
        hidden = true;
    }

    /**
     * After this call, getNotification returns null and the next handled message cancels the
     * posted notification.
     */
    public void clear() {
        notification = null;
    }

    public Notification getNotification() {
        return notification;
    }

    public void show(String msg, String intentName, int priority, int flags,
                     android.net.Uri notificationSound) {
        String ticker = service.getResources().getString(R.string.multiplayer_service);
        long when = System.currentTimeMillis();
        Intent notificationIntent = new Intent(service, MainActivity.class);
        // The action carries the caller's intent name (it is null for plain status messages), so
        // MainActivity can tell the states apart.
        notificationIntent.setAction(intentName);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Every call uses request code 0. FLAG_UPDATE_CURRENT refreshes a matching existing
        // PendingIntent; FLAG_IMMUTABLE is added from API 23 (M) on.
        int pendingIntentFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                : PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent contentIntent = PendingIntent.getActivity(service, 0, notificationIntent,
                pendingIntentFlags);
        notification = new NotificationCompat.Builder(service, channelId)
                .setTicker(ticker)
                .setContentText(msg)
                .setWhen(when)
                .setPriority(priority)
                .setSound(notificationSound)
                .setSmallIcon(R.drawable.notification)
                .setContentIntent(contentIntent)
                .build();
        // The flags replace those set by the builder; for example, ONGOING_EVENT | NO_CLEAR keeps
        // the notice from being swiped away.
        notification.flags = flags;
        hidden = false;
    }

    NotificationController(Service service) {
        this.service = service;
        this.notificationManager = (NotificationManager)
                        service.getSystemService(Context.NOTIFICATION_SERVICE);

        // The channel id is derived from the package, for example "com.example" gives
        // "com.example.mp".
        this.channelId = service.getPackageName() + ".mp";
        this.channelName = service.getString(R.string.app_name);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel();
        }

    }

    @Override
    public void handleMessage(Message msg) {
        if (notification != null && !hidden) {
            notificationManager.notify(R.string.multiplayer_service, notification);
        } else {
            notificationManager.cancel(R.string.multiplayer_service);
        }
    }

}

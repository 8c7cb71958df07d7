/*
 * Creates the low-importance "message" notification channel, with lights and vibration off and
 * private lock-screen visibility, using localized title and description strings.
 */
package com.module.similarphoto.g;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import com.module.similarphoto.R;

public class NotificationChannelHelper {

    /**
     * TargetApi only silences lint; callers must check for Android O or later themselves, since
     * NotificationChannel does not exist on earlier versions.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static void createChannel(Context context) {
        NotificationChannel notificationChannel =
                new NotificationChannel("message",
                        context.getString(R.string.notification_channel_message_title),
                        NotificationManager.IMPORTANCE_LOW);

        notificationChannel
                .setDescription(context.getString(R.string.notification_channel_message_description));
        notificationChannel.enableLights(false);
        notificationChannel.setLightColor(Color.YELLOW);
        notificationChannel.enableVibration(false);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        getNotificationManager(context).createNotificationChannel(notificationChannel);

    }

    private static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}

/*
 * Implements LocationNotifier with a single notification. prepare creates the low-importance
 * channel on Android 8 and later. Then notifyLocated and notifyFailed both go through post, which
 * reuses NOTICE_ID, so each call replaces the notice shown before. isEnabled reports whether the
 * user allows the app's notifications at all.
 */
package com.midevio.travel.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.midevio.travel.R;

/**
 * Shows the location state as one notification (channel "location"), replaced on every fix;
 * a failure text gets the error code filled in.
 */
public class DefaultLocationNotifier implements LocationNotifier<String, String> {

    static final String CHANNEL_ID = "location";
    /**
     * AppInitializer cancels this same id to clear a leftover notice, so both must keep the same
     * value.
     */
    static final int NOTICE_ID = 1001;

    @Override
    public boolean isEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    @Override
    public void prepare(Context context) {
        // Channels exist only from API 26, and there a notice posted to a channel that was never
        // created is not shown, so prepare must run before the first post.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notice_title), NotificationManager.IMPORTANCE_LOW);
            manager.createNotificationChannel(channel);
        }
    }

    @Override
    public void notifyLocated(Context context, String title, String text) {
        post(context, title, text);
    }

    @Override
    public void notifyFailed(Context context, int errorCode, String title, String text) {
        // text is a format pattern: with "failed (%d)" and code 12 the notice reads "failed (12)".
        post(context, title, String.format(text, errorCode));
    }

    private void post(Context context, String title, String text) {
        // setOnlyAlertOnce keeps the frequent replacements from sounding or vibrating again while
        // the notice is still showing.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setOnlyAlertOnce(true);
        NotificationManagerCompat.from(context).notify(NOTICE_ID, builder.build());
    }
}

/*
 * Both channels are created during construction on Android O and later, so the builder can post on
 * them as soon as the helper exists. Constructing it again is harmless, because creating a channel
 * that already exists does not change its importance.
 */
package com.taldatec.wassalny_benha_driver.Helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.taldatec.wassalny_benha_driver.R;

/**
 * Creates the app's notification channels (Android O and later) and builds its notifications.
 */
public class NotificationHelper extends ContextWrapper {

    /**
     * Channel used by getQwegooNotification for ordinary trip notifications.
     */
    private static final String CHANNEL_ID = "trips";
    private static final String CHANNEL_NAME = "Trips";
    /**
     * Used by MyFirebaseMessaging for the full-screen incoming call.
     */
    private static final String CALL_CHANNEL_ID = "wasalni_call_v1";
    /**
     * High importance, so notifications on this channel can make sound and appear as heads-up.
     */
    private static final String CALL_CHANNEL_NAME = "Trip requests";

    private NotificationManager manager;

    public NotificationHelper(Context base) {
        super(base);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannels();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createChannels() {
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME,
                NotificationManager.IMPORTANCE_DEFAULT);
        NotificationChannel callChannel = new NotificationChannel(CALL_CHANNEL_ID, CALL_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH);
        getmanager().createNotificationChannel(channel);
        getmanager().createNotificationChannel(callChannel);
    }

    public NotificationManager getmanager() {
        if (manager == null) {
            // Fetched on first use and reused after that.
            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return manager;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public Notification.Builder getQwegooNotification(String title, String content, PendingIntent contentIntent, Uri soundUri) {
        // Posts on the trips channel. On O and later the channel's sound applies rather than the
        // one set here, and auto-cancel removes the notification when it is tapped.
        return new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.wasalni_trans)
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(contentIntent)
                .setSound(soundUri)
                .setAutoCancel(true);
    }
}

/*
 * Registers one app notification channel when constructed and keeps a lazily fetched
 * NotificationManager for it; below Android 8.0 construction does nothing beyond wrapping the
 * context, since channels do not exist there.
 */
package com.sylanor.ssem;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.os.Build;

public class SNotiUtil extends ContextWrapper {
    private NotificationManager mManager;
    public static final String DFLT_CHANNEL_ID = "com.sylanor.ssem.DFLT";
    public static final String DFLT_CHANNEL_NAME = "SSEM 안내";

    public SNotiUtil(Context base) {
        super(base);
        // Runs on every construction; creating a channel whose id already exists does not reset
        // settings the user has changed, so repeated construction is harmless.
        createChannels();
    }

    public void createChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel defaultChannel = new NotificationChannel(DFLT_CHANNEL_ID, DFLT_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            defaultChannel.enableLights(true);
            defaultChannel.enableVibration(true);
            defaultChannel.setLightColor(Color.rgb(241, 143, 46));
            defaultChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            defaultChannel.setDescription(DFLT_CHANNEL_NAME);
            defaultChannel.setShowBadge(true);
            // Entries alternate between wait and vibrate durations in milliseconds, starting with
            // the delay before the first vibration.
            defaultChannel.setVibrationPattern(new long[]{0, 100, 1000, 300, 200, 100});

            getManager().createNotificationChannel(defaultChannel);
        }
    }

    private NotificationManager getManager() {
        if (mManager == null) {
            mManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return mManager;
    }
}

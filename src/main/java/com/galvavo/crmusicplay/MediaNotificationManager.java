/*
 * Builds the six PendingIntents that deliver playback commands back to MediaService, each carrying
 * a Constants code under the "ex" extra, for use as notification actions. It also fetches the
 * system NotificationManager, clears any notifications already posted, and creates the
 * low-importance "Notif_Channel" channel required on Android 8 and later.
 */
package com.galvavo.crmusicplay;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.Keep;

@Keep
public class MediaNotificationManager {
    public static final String TAG = "notiManger";

    public final MediaService mService;
    public final PendingIntent mPrevAction;
    public final PendingIntent mPauseAction;
    public final PendingIntent mPlayAction;
    public final PendingIntent mNextAction;
    public final PendingIntent mRewindAction;
    public final PendingIntent mForwardAction;
    public final NotificationManager mNotificationManager;

    public MediaNotificationManager(MediaService service) {
        mService = service;
        Intent intent;
        intent = new Intent(mService, mService.getClass());
        intent.putExtra("ex", Constants.PREVIOUS);

        // Request codes 1 to 6 keep the six PendingIntents apart, because PendingIntent matching
        // ignores extras. With one shared code and flags 0, every later call would return the
        // first intent with the PREVIOUS extra.
        mPrevAction = PendingIntent.getService(mService, 1, intent, 0);

        intent = new Intent(mService, MediaService.class);
        intent.putExtra("ex", Constants.PLAY);

        mPlayAction = PendingIntent.getService(mService, 2, intent, 0);

        intent = new Intent(mService, MediaService.class);
        intent.putExtra("ex", Constants.PAUSE);

        mPauseAction = PendingIntent.getService(mService, 3, intent, 0);

        intent = new Intent(mService, MediaService.class);
        intent.putExtra("ex", Constants.NEXT);

        mNextAction = PendingIntent.getService(mService, 4, intent, 0);

        intent = new Intent(mService, MediaService.class);
        intent.putExtra("ex", Constants.FAST_REWIND);

        mRewindAction = PendingIntent.getService(mService, 5, intent, 0);

        intent = new Intent(mService, MediaService.class);
        intent.putExtra("ex", Constants.FAST_FORWARD);

        mForwardAction = PendingIntent.getService(mService, 6, intent, 0);

        mNotificationManager = (NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager != null) {
            // Clears every notification this app has already posted before new ones are built.
            mNotificationManager.cancelAll();
            // The service's notifications are built on this channel, which Android 8 and later need.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // IMPORTANCE_LOW shows notifications on this channel without sound.
                mNotificationManager.createNotificationChannel(new NotificationChannel("Notif_Channel",
                        mService.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            }
        }
    }

    public NotificationManager getNotificationManager() {
        return mNotificationManager;
    }
}

/*
 * Shared base of the IntentServices that load, save and update cache files. Each start command
 * first makes the service foreground with a low-importance notification, then hands the intent to
 * IntentService. IntentService runs onHandleIntent on its worker thread, one intent at a time.
 * Subclasses report results through reply() and send() as local broadcasts, which only receivers
 * inside this app get.
 */
package com.solroro.lagugenhalilintarr;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the services that read and write cache files (loader, saver, updater). They are started
 * with ContextCompat.startForegroundService, so every start makes the service foreground; the
 * notification goes when the service stops after its last intent.
 */
abstract class AudioCacheFileService extends IntentService {
    /**
     * Extra holding the cache file name, shared by the requests and replies of the file services.
     */
    static final String EXTRA_FILENAME = "com.solroro.lagugenhalilintarr.extra.FILENAME";
    private static final String CHANNEL_ID = "audio_cache";

    /**
     * Set per subclass, so the three services show separate notifications instead of replacing one
     * another.
     */
    private final int notificationId;

    AudioCacheFileService(String name, int notificationId) {
        super(name);
        this.notificationId = notificationId;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start, before the intent is queued, so each startForegroundService call is
        // followed by startForeground even when intents pile up.
        startForeground(notificationId, buildNotification());
        return super.onStartCommand(intent, flags, startId);
    }

    private Notification buildNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Same channel settings as AudioCacheService, which may not have created it yet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.audio_cache_updating))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setShowWhen(false)
                .build();
    }

    static Intent reply(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}

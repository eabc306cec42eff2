/*
 * Each save runs on the IntentService worker thread while the service is in the foreground. The
 * reply is a local broadcast that carries only the filename, so a missing registration and a
 * failed write both arrive as the same ERROR.
 */
package com.ixlerel.dev529291.app899475;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache index registered under FILENAME (AudioCacheService.findMap) to that file in
 * internal storage, then broadcasts SAVED, or ERROR when there is no such index or the write fails.
 */
public class AudioCacheSaver extends IntentService {
    static final String BROADCAST_SAVED = "com.ixlerel.dev529291.app899475.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.ixlerel.dev529291.app899475.AudioCacheSaver.broadcast.ERROR";
    static final String EXTRA_FILENAME = "com.ixlerel.dev529291.app899475.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it must go to the foreground.
        startForeground(R.id.audio_cache_saver_notification,
            notification(this));
    }

    /** The notification the cache's file services show while they run in the foreground. */
    static Notification notification(Context context) {
        // On API levels from O, the channel with id audio_cache has to exist for this notification
        // to be posted.
        return new NotificationCompat.Builder(context, "audio_cache")
            .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap map = AudioCacheService.findMap(filename);
        // ERROR is the default and is replaced only after a successful write.
        String action = BROADCAST_ERROR;
        if (map != null) {
            try {
                // The index is written to the same name it is registered under.
                map.write(getFileStreamPath(filename));
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}

/*
 * Works on whichever copy of the index is at hand. A registered map is changed in place, so its
 * status listener hears of the download. An unregistered index is read from disk into a temporary
 * map and written back. Requests run one at a time on the IntentService worker thread in the
 * foreground.
 */
package com.ixlerel.dev529291.app899475;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache index other than the current one: started with
 * SET_DOWNLOADED, it marks KEY cached at PATH in the index of AUDIO_CACHE_FILENAME (the registered
 * map, or else the one read from that file), writes the index to its file and broadcasts SAVED, or
 * ERROR when that fails. The broadcasts carry the request's extras back, KEY, PATH, AUTOPLAY and
 * AUTOPLAY_INTENT among them.
 */
public class AudioCacheUpdater extends IntentService {
    static final String BROADCAST_SAVED = "com.ixlerel.dev529291.app899475.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.ixlerel.dev529291.app899475.AudioCacheUpdater.broadcast.ERROR";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it must go to the foreground.
        startForeground(R.id.audio_cache_updater_notification,
            AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.ixlerel.dev529291.app899475.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.ixlerel.dev529291.app899475.extra.KEY");
        final String path = intent.getStringExtra("com.ixlerel.dev529291.app899475.extra.PATH");
        final File file = getFileStreamPath(filename);
        String action = BROADCAST_SAVED;
        try {
            AudioCacheMap map = AudioCacheService.findMap(filename);
            if (map == null) {
                // A missing file starts an empty index, which the write below then creates.
                map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                if (file.exists()) {
                    map.read(file);
                }
            }
            // Path and cached flag are set before the status, so a status listener that reads the
            // item already sees both.
            map.setPath(key, path);
            map.setCached(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // The whole index is rewritten, including the items it already held.
            map.write(file);
        } catch (IOException e) {
            e.printStackTrace();
            action = BROADCAST_ERROR;
        }
        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra is copied into the reply, so the receiver gets back the key, path
        // and autoplay extras it sent.
        result.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}

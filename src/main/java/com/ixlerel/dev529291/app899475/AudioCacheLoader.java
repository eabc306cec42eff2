/*
 * Handles one request at a time on the IntentService worker thread, turning a filename into a
 * loaded, registered AudioCacheMap and answering with a local broadcast that names the outcome.
 * The requester's MERGE_AND_DELETE flag is not used here; it is only echoed back for whoever
 * receives the broadcast.
 */
package com.ixlerel.dev529291.app899475;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache index kept in the file FILENAME of internal storage into a new map, registers it
 * under that name (AudioCacheService.registerMap) and broadcasts LOADED; a missing file gives
 * FILE_NOT_FOUND, a failed read ERROR. Every broadcast carries FILENAME and MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService {
    static final String BROADCAST_LOADED = "com.ixlerel.dev529291.app899475.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "com.ixlerel.dev529291.app899475.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_ERROR = "com.ixlerel.dev529291.app899475.AudioCacheLoader.broadcast.ERROR";
    static final String EXTRA_FILENAME = "com.ixlerel.dev529291.app899475.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.ixlerel.dev529291.app899475.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // getFileStreamPath resolves the name inside the app's private files folder.
        final File file = getFileStreamPath(filename);
        String action = BROADCAST_FILE_NOT_FOUND;
        if (file.exists()) {
            try {
                // The map gets the default capacity and no delete callback. An index with more
                // lines than the capacity keeps only the last ones read, and the cached files of
                // the dropped items are deleted.
                final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                map.read(file);
                // Only a fully read map is registered; a read error leaves the registration
                // unchanged.
                AudioCacheService.registerMap(filename, map);
                action = BROADCAST_LOADED;
            } catch (IOException e) {
                e.printStackTrace();
                action = BROADCAST_ERROR;
            }
        }
        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}

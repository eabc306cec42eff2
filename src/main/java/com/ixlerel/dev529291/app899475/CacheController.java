/*
 * Every operation takes the track URL as its key, so the same URL names one CacheItem across
 * downloads, lookups and updates of its size, status, cached flag and playback position.
 */
package com.ixlerel.dev529291.app899475;

import android.app.PendingIntent;

/**
 * What clients can ask of the audio cache: download and delete tracks, read and change their cache
 * items, and choose or merge the file the cache index is kept in. Tracks are keyed by their URL.
 */
public interface CacheController {
    void setItemSize(String key, int size);

    boolean download(String key);

    /**
     * Downloads the track into the cache unless it is already there; with autoplay, the pending
     * intent is sent once the file is in.
     */
    boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent pi);

    void cancelDownload(String key);

    boolean deleteItem(String key);

    /**
     * Returns a CacheItem whose public fields carry the key, file path, size, cached flag, status
     * and position together.
     */
    CacheItem getItem(String key);

    boolean containsItem(String key);

    boolean isCached(String key);

    String getFilePath(String key);

    String getFilename(String key);

    /**
     * The folder the cached files are stored in.
     */
    String getCacheDirectory();

    void setItemCached(String key, boolean value);

    /**
     * Chooses the file, in internal storage, that the cache index is kept in.
     */
    void setCurrentFile(String filename);

    /**
     * Merges the cache index kept in another file into the current one, then deletes that file.
     */
    void mergeCacheFile(String filename);

    /**
     * Takes size and status in one call, where setItemSize and setItemStatus each take only one of
     * them.
     */
    void setItemSizeStatus(String key, int size, CacheItem.Status status);

    void setItemStatus(String key, CacheItem.Status status);

    /**
     * Stores the track's playback position, in milliseconds, with its cache item.
     */
    void setPosition(String key, int position);
}

/*
 * Keeps a cache entry as plain public fields that callers read and assign directly; a new item
 * starts with empty key and path strings rather than null, zero size and position, not cached, and
 * status NONE.
 */
package com.ixlerel.dev529291.app899475;

/**
 * One entry of the audio cache: the track's URL (its key), where its file is stored, the file's
 * size, whether the file is in, what happens to the track now, and the playback position to resume
 * it from.
 */
public class CacheItem {
    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public String cacheKey = "";
    public String path = "";
    public int size;
    public boolean isCached;
    public Status status = Status.NONE;
    /**
     * Playback position in milliseconds.
     */
    public int position;

    /**
     * An item that is in no cache: no key, no file, status NONE.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}

/*
 * Every accessor that touches items locks the map itself, so worker services and the UI can share
 * one instance; mergeFrom also locks the other map. Recency comes from the LinkedHashMap's access
 * order: each get or put through obtain or getItem moves that key to the newest end, and each
 * insert checks the capacity. The folder in directory is shared by all maps and feeds
 * generatePath.
 */
package com.ixlerel.dev529291.app899475;

import android.webkit.URLUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache index: cache items keyed by track URL, kept in least recently used order. Past
 * its capacity the oldest item is dropped and its cached file deleted, the outcome going to the
 * delete callback. Status changes go to the status listener. The index is written to and read from
 * a text file with one item a line: key, path, size, cached flag, status and position, separated
 * by tabs.
 */
public class AudioCacheMap {
    /**
     * Receives the outcome of deleting an evicted item's file, together with the key and path the
     * item had.
     */
    public interface DeleteCallback {
        void onDeleteResult(String key, String path, boolean result);
    }

    /**
     * Stands for no map at all; nothing is ever stored in it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Told of every setStatus call, after the map's lock has been released.
     */
    CacheStatusListener statusListener;
    DeleteCallback deleteCallback;

    /**
     * The folder cached files are stored in, set by AudioCacheService when it is created.
     */
    static String directory;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        // The third argument true orders entries by access instead of insertion, so the eldest
        // entry is the least recently used one.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Example with capacity 2: after keys a and b, reading a and then adding c drops
                // b, the key touched longest ago.
                if (size() <= capacity) {
                    return false;
                }
                final CacheItem item = eldest.getValue();
                // Only an item marked cached with a non-empty path has a file to delete; the item
                // leaves the map whether or not the deletion succeeds.
                if (item.isCached && item.path.length() > 0) {
                    deleteFile(item.cacheKey, item.path);
                }
                return true;
            }
        };
    }

    private void deleteFile(final String key, final String path) {
        new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
            @Override
            public void onResult(boolean result) {
                // deleteCallback is read when the result arrives, so a callback set after the
                // eviction still hears of it.
                if (deleteCallback != null) {
                    deleteCallback.onDeleteResult(key, path, result);
                }
            }
        }).execute(path);
    }

    /**
     * The item stored under key, created when absent.
     */
    private CacheItem obtain(String key) {
        // items.get also refreshes the key's recency, and the put for a new key can evict the
        // eldest entry.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.cacheKey = key;
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(String key) {
        // containsKey does not count as an access, so checking a key leaves the order unchanged.
        return items.containsKey(key);
    }

    /**
     * The item stored under key, or an empty item when there is none.
     */
    public synchronized CacheItem getItem(String key) {
        final CacheItem item = items.get(key);
        // Never inserts, so asking about an unknown key does not grow the map or evict anything.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).isCached;
    }

    public synchronized void setCached(String key, boolean cached) {
        obtain(key).isCached = cached;
    }

    public synchronized String getPath(String key) {
        return getItem(key).path;
    }

    public synchronized void setPath(String key, String path) {
        obtain(key).path = path;
    }

    /**
     * The name of the item's file without its folder, or "" when it has no file.
     */
    public synchronized String getFilename(String key) {
        return new File(getPath(key)).getName();
    }

    public synchronized void setSize(String key, int size) {
        obtain(key).size = size;
    }

    public synchronized void setPosition(String key, int position) {
        obtain(key).position = position;
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public void setStatus(String key, CacheItem.Status status) {
        // Only the store is locked. The listener runs after the lock is released and is told even
        // when the status did not change.
        synchronized (this) {
            obtain(key).status = status;
        }
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public void setSizeAndStatus(String key, int size, CacheItem.Status status) {
        setSize(key, size);
        setStatus(key, status);
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * A path in the cache folder for the key's file: the file name the URL gives, prefixed with
     * the key's hash so that URLs ending in the same name do not share a file.
     */
    public String generatePath(String key) {
        // Integer.toHexString of a negative hash gives eight digits, so a hash of -1 yields the
        // prefix ffffffff_.
        final String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
        return new File(directory, name).getAbsolutePath();
    }

    /**
     * Takes in every item of the other map, replacing those stored under the same keys.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            // The other map's CacheItem objects are shared, not copied, so later changes through
            // either map show in both; each put may also evict from this map.
            items.putAll(other.items);
        }
    }

    public synchronized void write(File file) throws IOException {
        // The file is replaced, not appended to, and the items are written in recency order,
        // oldest first.
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            for (CacheItem item : items.values()) {
                out.write(item.cacheKey + "\t" + item.path + "\t" + item.size + "\t" + item.isCached + "\t"
                    + item.status.name() + "\t" + item.position + "\n");
            }
        }
    }

    /**
     * Adds the items written by write to this map.
     */
    public synchronized void read(File file) throws IOException {
        try (BufferedReader in = new BufferedReader(
            new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                // Limit -1 keeps empty fields at the end as well, so the six positions line up
                // with what write produced.
                final String[] fields = line.split("\t", -1);
                try {
                    final CacheItem item = obtain(fields[0]);
                    item.path = fields[1];
                    item.size = Integer.parseInt(fields[2]);
                    // parseBoolean never throws: any text but true, in any case, reads as false.
                    item.isCached = Boolean.parseBoolean(fields[3]);
                    item.status = CacheItem.Status.valueOf(fields[4]);
                    item.position = Integer.parseInt(fields[5]);
                } catch (RuntimeException e) {
                    // A short line, a bad number or an unknown status name stops the whole read,
                    // and the items read before it stay in the map.
                    throw new IOException("Malformed cache index line: " + line, e);
                }
            }
        }
    }
}

/*
 * Keeps an in-memory map of cached audio items for one selected cache file, downloads items into
 * app storage, and saves, loads and merges those maps through helper services. Requests arrive as
 * start intents in onStartCommand or as direct CacheController calls from bound clients. The work
 * is handed to FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater by intent,
 * and their results come back as local broadcasts to four inner receivers. Those receivers update
 * currentMap and the pending-download set, then rebroadcast AudioCache events. Maps are kept in a
 * static registry keyed by filename, and the saver is given only a filename. The activeDownloads
 * counter keeps the service in the foreground until it drops to zero; at that point changes are
 * saved when lastChangeTime is later than lastSaveTime.
 */
package com.ixlerel.dev529291.app899475;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheController {
    /**
     * Set in onCreate. Every broadcast this service sends or receives goes through it, so no
     * receiver or broadcast helper works before onCreate has run.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Each receiver field is non-null exactly while that receiver is registered: onCreate
     * registers only when the field is null, and onDestroy unregisters it and sets the field back
     * to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name of the cache file whose map is currentMap; empty means no file has been selected yet.
     * It is the fallback for SAVE_CACHE and LOAD_CACHE intents that carry no FILENAME. It is also
     * attached to download intents, so FileDownloaderReceiver can tell whether a result belongs to
     * the current file.
     */
    private String currentFilename = "";
    /**
     * Filename waiting to be loaded once the running save ends. AudioCacheSaverReceiver loads it
     * after SAVED, CANCELLED or ERROR and then clears it.
     */
    private String pendingFilename = "";
    /**
     * Shared by every instance of the service and created lazily by registerMap. While it is still
     * null, findMap treats every lookup as a miss.
     */
    private static Map<String, AudioCacheMap> sCacheMaps;

    /**
     * Turns a map's delete result into broadcasts: DELETED with key and path on success, or ERROR
     * with a localized message naming the path on failure. onDestroy detaches it from currentMap.
     */
    private AudioCacheMap.DeleteCallback mapCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleteResult(String key, String path, boolean result) {
            if (result) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * This initializer runs before onCreate. onCreate replaces the map only when it is null or
     * AudioCacheMap.EMPTY, and then attaches itemListener, which this initializer does not do.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(getDefaultCapacity(), mapCallback);

    /**
     * Name of the save in flight. While it matches, startSave ignores another request for the same
     * file; the saver receiver clears it when any result arrives.
     */
    private String savingFilename;
    /**
     * Name of the load in flight. loadFile ignores a repeat request for it, and the loader
     * receiver clears it after LOADED (normal mode), CANCELLED, FILE_NOT_FOUND or ERROR.
     */
    private String loadingFilename;

    /**
     * Wall-clock milliseconds. hasUnsavedChanges compares lastChangeTime with lastSaveTime.
     * Example: a change at 1000 and a save started at 1200 that ends with SAVED set lastSaveTime
     * to 1200, so there are no unsaved changes. A change at 1300, made while that save ran, keeps
     * the map unsaved.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    private long saveStartTime;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts foreground starts from startDownload. The receivers decrement it when a tracked
     * download finishes, is cancelled or fails, and clamp it at zero. Reaching zero triggers
     * saveIfChanged and stopForeground.
     */
    private int activeDownloads;

    /**
     * Keys of downloads that were started here or reported as DOWNLOADING. It is created on demand
     * and set back to null whenever it becomes empty, so both null and empty mean there are no
     * pending downloads.
     */
    private Set<String> pendingDownloads;

    /**
     * Every download uses the same notification id, so each call replaces the one foreground
     * notification. The counter still goes up once per call, and each tracked result brings it
     * down once.
     */
    private void showForeground(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Optional external observer; itemListener forwards every status change to it after sending
     * the local broadcast.
     */
    private CacheStatusListener listener;
    /**
     * Attached to each map that becomes current. Every status change stamps lastChangeTime, which
     * makes hasUnsavedChanges true until the next successful save, and sends STATUS_CHANGE with
     * the enum name and the item key.
     */
    private CacheStatusListener itemListener = new CacheStatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.ixlerel.dev529291.app899475.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.ixlerel.dev529291.app899475.extra.STATUS", status.name());
            intent.putExtra("com.ixlerel.dev529291.app899475.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if (listener!=null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Capacity passed to every AudioCacheMap this service creates.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkUtils.init(getApplicationContext());
        // Cached files go to the app's own storage, which needs no permission.
        AudioCacheMap.directory = new File(getFilesDir(), "AudioCache").getAbsolutePath();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // NotificationChannel exists only from API 26 onward. The id "audio_cache" has to match
        // the id used in getNotificationBuilder. Low importance, secret lockscreen visibility, and
        // no badge, lights or vibration keep download progress quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel =
                new NotificationChannel("audio_cache", channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a map that onDestroy cleared or the EMPTY placeholder, then attaches the status
        // listener so changes are tracked from the start.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(getDefaultCapacity(), mapCallback);
        }
        currentMap.statusListener = itemListener;
        // The filter lists every FileDownloader action that FileDownloaderReceiver branches on.
        // Leaving one out would stop that result from reaching this service.
        if (downloaderReceiver == null) {
            final IntentFilter filter =
                new IntentFilter("com.ixlerel.dev529291.app899475.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev529291.app899475.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ixlerel.dev529291.app899475.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ixlerel.dev529291.app899475.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev529291.app899475.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            final IntentFilter filter =
                new IntentFilter("com.ixlerel.dev529291.app899475.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ixlerel.dev529291.app899475.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev529291.app899475.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            // Starts with no save in progress, so the first startSave for any filename is
            // accepted.
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            final IntentFilter filter =
                new IntentFilter("com.ixlerel.dev529291.app899475.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ixlerel.dev529291.app899475.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ixlerel.dev529291.app899475.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev529291.app899475.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            // Starts with no load in progress, so the first loadFile for any filename is accepted.
            loadingFilename = "";
        }
        if (updaterReceiver == null) {
            final IntentFilter filter =
                new IntentFilter("com.ixlerel.dev529291.app899475.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ixlerel.dev529291.app899475.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev529291.app899475.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = intent.getAction();
        if (action.equals("com.ixlerel.dev529291.app899475.AudioCache.action.START")) {
        } else if (action.equals("com.ixlerel.dev529291.app899475.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to currentFilename. If both are empty,
            // startSave returns without doing anything.
            String filename = intent.getStringExtra("com.ixlerel.dev529291.app899475.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save runs only when lastChangeTime is later than
            // lastSaveTime. Without it, the save always runs, subject to startSave's own checks.
            final boolean onlyIfChanged =
                intent.getBooleanExtra("com.ixlerel.dev529291.app899475.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveFile(filename);
            }
        } else if (action.equals("com.ixlerel.dev529291.app899475.AudioCache.action.LOAD_CACHE")) {
            // Uses the same fallback as SAVE_CACHE. loadFile ignores an empty name and a name that
            // is already loading.
            String filename = intent.getStringExtra("com.ixlerel.dev529291.app899475.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadFile(filename);
        } else if (action.equals("com.ixlerel.dev529291.app899475.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.ixlerel.dev529291.app899475.AudioCache.action.DOWNLOAD")) {
            // The URI is used as the cache key. Missing boolean extras default to false, and the
            // boolean result of startDownload is discarded.
            startDownload(intent.getStringExtra("com.ixlerel.dev529291.app899475.extra.FROM_URI"),
                intent.getBooleanExtra("com.ixlerel.dev529291.app899475.extra.OVERWRITE", false),
                intent.getBooleanExtra("com.ixlerel.dev529291.app899475.extra.AUTOPLAY", false),
                intent.getParcelableExtra("com.ixlerel.dev529291.app899475.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.ixlerel.dev529291.app899475.AudioCache.action.DELETE")) {
            deleteItem(intent.getStringExtra("com.ixlerel.dev529291.app899475.extra.FROM_URI"));
        }
        // The service is not recreated with a null intent after being killed, so onStartCommand
        // only ever sees real start intents.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteCallback = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(final Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public final void setItemSize(final String key, final int size) {
        if (currentMap != null) {
            currentMap.setSize(key, size);
        }
    }

    @Override
    public final boolean download(final String key) {
        return startDownload(key, false, false, null);
    }

    @Override
    public final boolean startDownload(
        final String key, final boolean overwrite, final boolean autoplay, final PendingIntent pi) {

        // A key that is already downloading is not queued twice, and there is no second foreground
        // count for it.
        if (isPending(key)) {
            return true;
        }

        // The builder is shared with the PROGRESS handler. Clearing the content text removes the
        // filename shown by an earlier download's progress.
        final NotificationCompat.Builder builder = getNotificationBuilder();
        final Notification notification = builder.setContentText("").build();

        if (currentMap != null && key != null && key.length() > 0) {
            // Check if already cached
            if (!overwrite && currentMap.isCached(key)) {
                // If the map says the item is cached but the file is gone, the code falls through
                // and downloads it again.
                final String file = currentMap.getPath(key);
                if (new File(file).exists()) {
                    currentMap.setStatus(key, CacheItem.Status.READY);
                    broadcastAlreadyCached(key, file);
                    return true;
                }
            }
            if (NetworkUtils.isConnected()) {
                currentMap.setStatus(key, CacheItem.Status.QUEUED);
                // Create subdirectory if necessary
                final String dirName = currentMap.getDirectory();
                final File dir = new File(dirName);
                // The result of mkdirs is not checked; an existing directory is fine.
                dir.mkdirs();
                // Get file path
                final String filePath = currentMap.generatePath(key);
                // The generated path is stored in the map before the downloader starts, so a later
                // getPath for this key points to where the file will land.
                currentMap.setPath(key, filePath);
                // Start download
                final Intent msgIntent = new Intent(this, FileDownloader.class);
                msgIntent.putExtra("com.ixlerel.dev529291.app899475.extra.FROM_URI", key);
                // The path is read back from the map instead of reusing filePath, so the
                // downloader gets whatever setPath stored.
                msgIntent.putExtra("com.ixlerel.dev529291.app899475.extra.TO_PATH", currentMap.getPath(key));
                msgIntent.putExtra("com.ixlerel.dev529291.app899475.extra.ACCEPT_HEADER", "audio/*");
                msgIntent.putExtra("com.ixlerel.dev529291.app899475.extra.AUTOPLAY", autoplay);
                // Lets FileDownloaderReceiver compare the result with the file that is current
                // when it arrives; a different value sends the result to AudioCacheUpdater.
                msgIntent.putExtra("com.ixlerel.dev529291.app899475.extra.AUDIO_CACHE_FILENAME", currentFilename);
                msgIntent.putExtra("com.ixlerel.dev529291.app899475.extra.TIMESTAMP", System.currentTimeMillis());
                if (pi != null) {
                    msgIntent.putExtra("com.ixlerel.dev529291.app899475.extra.AUTOPLAY_INTENT", pi);
                }
                msgIntent.putExtra("com.ixlerel.dev529291.app899475.extra.OVERWRITE", false);
                final ArrayList<String> unexpectedMimeTypes = new ArrayList<>();
                unexpectedMimeTypes.add("text/html");
                msgIntent.putStringArrayListExtra(
                    "com.ixlerel.dev529291.app899475.extra.UNACCEPTABLE_MIME_TYPES", unexpectedMimeTypes);
                // The service goes into the foreground before the download service starts, and the
                // key is added to the pending set right after. Together they keep the counter and
                // the pending set in step for the receivers.
                showForeground(notification);
                startService(msgIntent);
                addPending(key); // Mark pending
                return true;
            }
        }
        return false;
    }

    @Override
    public final void cancelDownload(final String key) {
        if (currentMap != null && key != null && key.length() > 0) {
            final CacheItem.Status status = currentMap.getStatus(key);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                final Intent intent =
                    new Intent("com.ixlerel.dev529291.app899475.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.ixlerel.dev529291.app899475.extra.FROM_URI", key);
                intent.putExtra("com.ixlerel.dev529291.app899475.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.ixlerel.dev529291.app899475.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    @Override
    public final boolean deleteItem(final String key) {
        if (currentMap != null && key != null && key.length() > 0
            && NetworkUtils.isConnected() && currentMap.isCached(key)) {
            final String path = currentMap.getPath(key);
            if (path != null && path.length() > 0) {
                final File file = new File(path);
                if (file.exists()) {
                    // FileDeleteTask runs asynchronously, so the listener may fire later, after
                    // the key's state has changed again.
                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public final void onResult(boolean result) {
                            if (result) {
                                // The cached flag is cleared before setStatus, because setStatus
                                // broadcasts through itemListener and observers must see the item
                                // as uncached.
                                currentMap.setCached(key, false);
                                currentMap.setStatus(key, CacheItem.Status.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    currentMap.setCached(key, false);
                    currentMap.setStatus(key, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public final CacheItem getItem(String key) {
        if (currentMap != null) {
            return currentMap.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    @Override
    public final boolean containsItem(String key) {
        if (currentMap != null) {
            return currentMap.contains(key);
        } else {
            return false;
        }
    }

    @Override
    public final boolean isCached(String key) {
        if (currentMap != null) {
            return currentMap.isCached(key);
        }
        return false;
    }

    @Override
    public final String getFilePath(String key) {
        if (currentMap != null) {
            return currentMap.getPath(key);
        }
        return "";
    }

    @Override
    public final String getFilename(String key) {
        if (currentMap != null) {
            return currentMap.getFilename(key);
        }
        return "";
    }

    @Override
    public final String getCacheDirectory() {
        if (currentMap != null) {
            return currentMap.getDirectory();
        }
        return "";
    }

    @Override
    public final void setItemCached(String key, boolean value) {
        if (currentMap != null) {
            currentMap.setCached(key, value);
        }
    }

    @Override
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (currentMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename != null && currentFilename.length() > 0) {
                    registerMap(currentFilename, currentMap);
                    saveFile(currentFilename);
                } else {
                    selectFile(filename, true);
                    return;
                }
            }
            selectFile(filename, false);
        }
    }

    /**
     * A registered map is reused and, when isLoading is true, absorbs the entries of the outgoing
     * currentMap. With no registered map, a fresh empty map is created, registered and loaded; the
     * old map is dropped without a merge. The loader's LOADED broadcast later calls this method
     * again and finds the registered map.
     */
    private void selectFile(final String filename, boolean isLoading) {
        final AudioCacheMap map = findMap(filename);
        if (map == null) {
            currentMap = new AudioCacheMap(getDefaultCapacity(), mapCallback);
            currentMap.statusListener = itemListener;
            registerMap(filename, currentMap);
            loadFile(filename);
        } else {
            // Maps in the static registry may have their callbacks cleared by onDestroy, or never
            // set, so both are attached before the map becomes current.
            map.deleteCallback = mapCallback;
            map.statusListener = itemListener;
            if (isLoading && currentMap != null && map != currentMap) {
                map.mergeFrom(currentMap);
            }
            currentMap = map;
        }
        // Set in both branches, after currentMap, so the name and the map always change together.
        currentFilename = filename;
    }

    /**
     * Skips the save when nothing has changed since the last successful save began.
     */
    private void saveIfChanged() {
        if (!hasUnsavedChanges()) {
            return;
        }
        startSave(currentFilename, currentMap);
    }

    /**
     * Saves unconditionally; only startSave's guards apply.
     */
    private void saveFile(String filename) {
        startSave(filename, currentMap);
    }

    /**
     * Does nothing for an empty name, a null map, or a file already being saved. A save for a
     * different file can start while another is running. savingFilename then holds only the newest
     * name, and the receiver ignores results for the older one.
     */
    private void startSave(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() == 0 || map == null) {
            return;
        } else if (filename.equals(savingFilename)) {
            return;
        }
        final Intent saveIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        // The map is registered under the filename before the saver starts, because the saver
        // intent carries only the filename.
        registerMap(filename, map);
        saveIntent.putExtra("com.ixlerel.dev529291.app899475.extra.FILENAME", filename);
        savingFilename = filename; // The current file is being saved
        // Stamped when the save is requested. On SAVED, lastSaveTime takes this value, so changes
        // made during the save still count as unsaved.
        saveStartTime = System.currentTimeMillis();
        // The support-library call uses startForegroundService on API 26 and later, and
        // startService before that.
        ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
    }

    final void loadFile(String filename) {
        // Package-private, so the receivers can call it. A repeat request for a file already
        // loading is dropped until the loader receiver clears loadingFilename.
        if (filename == null || filename.length() == 0 || filename.equals(loadingFilename)) {
            return; // Prevent loading duplicated file
        }
        final Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra("com.ixlerel.dev529291.app899475.extra.FILENAME", filename);
        loadingFilename = filename; // The current file is being loaded. Other request will be ignored
        startService(loadIntent);
        // Once the load is started, the file no longer needs to wait, so the pending entry is
        // cleared.
        if (filename.equals(pendingFilename)) {
            pendingFilename = "";
        }
    }

    /**
     * A null map removes the entry instead of storing null, which ConcurrentHashMap would reject.
     * An empty filename is ignored in both cases.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() == 0) {
            return;
        }
        if (sCacheMaps == null) {
            sCacheMaps = new ConcurrentHashMap<>();
        }
        if (sCacheMaps == null) {
            return;
        }
        if (map != null) {
            sCacheMaps.put(filename, map);
        } else {
            sCacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for an empty name, before the registry exists, or when nothing is registered
     * under the name.
     */
    public static AudioCacheMap findMap(String filename) {
        if (filename == null || filename.length() == 0 || sCacheMaps == null) {
            return null;
        }
        return sCacheMaps.get(filename);
    }

    /**
     * Sets the flag that mergeCacheFile checks. Example: filename "a.cache" stores true under
     * "notfound_a.cache" in the private preferences file named "AudioCacheService". apply writes
     * asynchronously, and this class only ever sets the flag to true.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() == 0) {
            return;
        }
        final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_".concat(String.valueOf(filename)), true);
                editor.apply();
            }
        }
    }

    /**
     * Built once and reused by every download and progress update. Only-alert-once stops each
     * progress update from sounding again, and ongoing keeps the notification from being swiped
     * away while downloads run.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * True when any status change happened after the start time of the last successful save.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    final void broadcastCancelled(String filename) {
        // Reports a cancelled save or load for the given cache filename.
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev529291.app899475.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev529291.app899475.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        // Generic error with an empty FILE extra and no message. Callers use it when no detail is
        // available.
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev529291.app899475.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev529291.app899475.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a normal load or a merge finishes. In both cases lastChangeTime has already been
     * stamped.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev529291.app899475.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev529291.app899475.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String filename, String message) {
        // Carries both a readable message and the key or filename it concerns. Delete failures use
        // this one.
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev529291.app899475.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev529291.app899475.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.ixlerel.dev529291.app899475.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {
        // Sent when an item's file is ready at path, either directly from the downloader or after
        // AudioCacheUpdater finishes.
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev529291.app899475.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev529291.app899475.extra.FROM_URI", key);
        intent.putExtra("com.ixlerel.dev529291.app899475.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev529291.app899475.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev529291.app899475.extra.FROM_URI", key);
        intent.putExtra("com.ixlerel.dev529291.app899475.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyCached(String key, String path) {
        // Sent by startDownload when no download is needed because the cached file already exists.
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev529291.app899475.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev529291.app899475.extra.FROM_URI", key);
        intent.putExtra("com.ixlerel.dev529291.app899475.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final boolean isPending(String key) {
        // Null-safe: false for a null key or when no set exists.
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Creates the set on first use. The receivers null it again when it empties, so this may run
     * many times.
     */
    private void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    @Override
    public final void mergeCacheFile(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                final SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_".concat(String.valueOf(filename)), false);
                }
            }
            if (!notFound && !filename.equals(currentFilename)) {
                final Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                loadIntent.putExtra("com.ixlerel.dev529291.app899475.extra.FILENAME", filename);
                loadIntent.putExtra("com.ixlerel.dev529291.app899475.extra.MERGE_AND_DELETE", true);
                startService(loadIntent);
            }
        }
    }

    @Override
    public final void setItemSizeStatus(String key, int size, CacheItem.Status status) {
        if (currentMap != null) {
            currentMap.setSizeAndStatus(key, size, status);
        }
    }

    @Override
    public final void setItemStatus(String key, CacheItem.Status status) {
        if (currentMap != null) {
            currentMap.setStatus(key, status);
        }
    }

    @Override
    public final void setPosition(String key, int position) {
        if (currentMap != null) {
            currentMap.setPosition(key, position);
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * A result is ignored unless its FILENAME matches savingFilename, so replies for an older,
         * superseded save do nothing. Each of the three outcomes clears savingFilename and then
         * starts the load that was waiting for the save, if any.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev529291.app899475.AudioCacheSaver.broadcast.SAVED".equals(action)) { // Saved: load the waiting file, if any
                final String filename = intent.getStringExtra("com.ixlerel.dev529291.app899475.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename)) {
                    return;
                }
                // lastSaveTime moves only on SAVED, to the time the save started, so a change made
                // while it ran stays unsaved. After CANCELLED or ERROR, hasUnsavedChanges stays
                // true and the next saveIfChanged tries again.
                lastSaveTime = saveStartTime;
                Intent savedIntent = new Intent();
                savedIntent.setAction("com.ixlerel.dev529291.app899475.AudioCache.broadcast.SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.ixlerel.dev529291.app899475.extra.FILENAME", filename);
                localBroadcastManager.sendBroadcast(savedIntent);
                // Cleared so that a later save of the same file is accepted.
                savingFilename = "";
                if (pendingFilename == null || pendingFilename.length() <= 0) {
                    return;
                }
                loadFile(pendingFilename);
                // loadFile already clears the name when it starts the load. This reset also covers
                // the case where loadFile returned early because that file was already loading.
                pendingFilename = "";
            } else if ("com.ixlerel.dev529291.app899475.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.ixlerel.dev529291.app899475.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename)) {
                    return;
                }
                broadcastCancelled(filename);
                savingFilename = "";
                if (pendingFilename == null || pendingFilename.length() <= 0) {
                    return;
                }
                loadFile(pendingFilename);
                pendingFilename = "";
            } else if ("com.ixlerel.dev529291.app899475.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.ixlerel.dev529291.app899475.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename)) {
                    return;
                }
                broadcastError();
                savingFilename = "";
                if (pendingFilename == null || pendingFilename.length() <= 0) {
                    return;
                }
                loadFile(pendingFilename);
                pendingFilename = "";
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev529291.app899475.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.ixlerel.dev529291.app899475.extra.FILENAME");
                if (filename == null || filename.length() <= 0) {
                    return;
                }
                // Runs only for a file other than the current one that has a registered map. That
                // map absorbs the current entries, becomes currentMap and is registered under
                // currentFilename, so the current file now refers to the merged map. The merged
                // file is deleted with its result ignored, flagged not-found so mergeCacheFile
                // skips it from now on, and removed from the registry.
                if (intent.getBooleanExtra("com.ixlerel.dev529291.app899475.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                        boolean merge = false;
                        final AudioCacheMap map = AudioCacheService.findMap(filename);
                        if (map != null) {
                            map.deleteCallback = mapCallback;
                            map.statusListener = itemListener;
                            if (map != currentMap && currentMap != null) {
                                map.mergeFrom(currentMap);
                            }
                            currentMap = map;
                            AudioCacheService.registerMap(currentFilename, currentMap);
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory.
                            final File file = getFileStreamPath(filename);
                            final String path = file.getAbsolutePath();
                            if (file.exists()) {
                                new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                    @Override
                                    public final void onResult(boolean result) {
                                    }
                                }).execute(path);
                            }
                            markNotFound(AudioCacheService.this, filename);
                            if (filename != null && filename.length() > 0 && sCacheMaps != null) {
                                sCacheMaps.remove(filename);
                            }
                            merge = true;
                        }
                        if (merge) {
                            // Stamping the change time makes the merged map count as unsaved, so
                            // the next saveIfChanged writes it under the current filename.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                } else {
                    // A load that finishes after the user switched to another file is ignored, so
                    // it cannot replace the current map. loadingFilename is cleared only further
                    // down, on the accepted path.
                    if (!filename.equals(currentFilename)) {
                        return;
                    }
                    // With isLoading true, entries collected while the load ran are merged into
                    // the loaded map before it becomes current.
                    selectFile(filename, true);
                    if (filename.equals(pendingFilename)) {
                        pendingFilename = "";
                    }
                    // Marks the loaded map as changed, so merged-in entries get persisted.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFilename = ""; // Loading completed
                }
            } else if ("com.ixlerel.dev529291.app899475.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.ixlerel.dev529291.app899475.extra.FILENAME");
                // Matched against loadingFilename, not currentFilename, so only the load in flight
                // can be cancelled.
                if (filename == null || !filename.equals(loadingFilename)) {
                    return;
                }
                broadcastCancelled(filename);
                loadingFilename = ""; // Loading completed
            } else if ("com.ixlerel.dev529291.app899475.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.ixlerel.dev529291.app899475.extra.FILENAME");
                // A missing merge source is only flagged. markNotFound ignores a null or empty
                // filename, and mergeCacheFile will not try the file again.
                if (intent.getBooleanExtra("com.ixlerel.dev529291.app899475.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    // A missing file in a normal load is reported as a generic error and ends the
                    // load.
                    if (filename == null || !filename.equals(loadingFilename)) {
                        return;
                    }
                    broadcastError();
                    loadingFilename = ""; // Loading completed
                }
            } else if ("com.ixlerel.dev529291.app899475.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.ixlerel.dev529291.app899475.extra.FILENAME");
                if (intent.getBooleanExtra("com.ixlerel.dev529291.app899475.extra.MERGE_AND_DELETE", false)) {
                    // Errors while merging are ignored
                } else {
                    if (filename == null || !filename.equals(loadingFilename)) {
                        return;
                    }
                    broadcastError();
                    loadingFilename = ""; // Loading completed
                }
            }
        }
    }

    // Handle update broadcasts
    // @see AudioCacheUpdater
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * The item is identified by KEY, not FROM_URI. Only SAVED broadcasts anything: it fires
         * the autoplay PendingIntent when asked, ignores a cancelled one, and sends DOWNLOADED
         * whether or not the key was pending. CANCELLED and ERROR only do the pending and
         * foreground bookkeeping.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev529291.app899475.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.ixlerel.dev529291.app899475.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                final String path = intent.getStringExtra("com.ixlerel.dev529291.app899475.extra.PATH");
                final boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev529291.app899475.extra.AUTOPLAY", false);
                if (autoplay) {
                    final PendingIntent pi = intent.getParcelableExtra("com.ixlerel.dev529291.app899475.extra.AUTOPLAY_INTENT");
                    if (pi != null) {
                        try {
                            pi.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }
                // Bookkeeping applies only to keys this service is tracking. Example: with two
                // downloads running the counter is 2. The first completion takes it to 1, and the
                // service stays in the foreground. The second takes it to 0, which saves changes
                // and removes the notification.
                if (isPending(key)) { // If the download is pending ...
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(key, path);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key, path);
                }
            } else if ("com.ixlerel.dev529291.app899475.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.ixlerel.dev529291.app899475.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                if (isPending(key)) { // If the download is pending ...
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.ixlerel.dev529291.app899475.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.ixlerel.dev529291.app899475.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                if (isPending(key)) { // If the download is pending ...
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    // Handle download broadcasts
    // If the download is finished, update the cache in another service
    // @see FileDownloader
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.ixlerel.dev529291.app899475.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrent = filename != null && filename.equals(currentFilename);
            // Also marks downloads that were not started by startDownload as pending, so their
            // later results still update the foreground counter.
            if ("com.ixlerel.dev529291.app899475.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key = intent.getStringExtra("com.ixlerel.dev529291.app899475.extra.FROM_URI");
                if (key == null || key.length() <= 0) {
                    return;
                }
                if (isCurrent || currentMap.contains(key)) {
                    final String path = intent.getStringExtra("com.ixlerel.dev529291.app899475.extra.TO_PATH");
                    currentMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                    addPending(key); // Mark pending if it was not
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.ixlerel.dev529291.app899475.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.ixlerel.dev529291.app899475.extra.FROM_URI", key);
                    downloadingIntent.putExtra("com.ixlerel.dev529291.app899475.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            // This is a separate if, not an else-if. It is still exclusive because each intent has
            // one action.
            if ("com.ixlerel.dev529291.app899475.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra("com.ixlerel.dev529291.app899475.extra.FROM_URI");
                if (key == null || key.length() <= 0) {
                    return;
                }
                if (isCurrent || currentMap.contains(key)) {
                    final String path = intent.getStringExtra("com.ixlerel.dev529291.app899475.extra.TO_PATH");
                    currentMap.setCached(key, true); // Mark as available before notifying
                    currentMap.setStatus(key, CacheItem.Status.DOWNLOADED); // Then notify!
                    // The autoplay PendingIntent is sent after the item is marked cached and
                    // DOWNLOADED, so whatever it starts finds the file ready. A cancelled
                    // PendingIntent is silently skipped.
                    final boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev529291.app899475.extra.AUTOPLAY", false);
                    if (autoplay) {
                        final PendingIntent pi = intent.getParcelableExtra("com.ixlerel.dev529291.app899475.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Computed before the key is removed, because the removal would make isPending
                    // false.
                    final boolean needUpdate = isCurrent || isPending(key);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(key, path);
                    if (needUpdate) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // A download tagged with another file is handed to AudioCacheUpdater with every
                // original extra, plus filename, key and path, so that file's stored cache is
                // updated; its results come back through AudioCacheUpdaterReceiver. This also
                // happens when the key is in the current map too.
                if (!isCurrent) {
                    final String path = intent.getStringExtra("com.ixlerel.dev529291.app899475.extra.TO_PATH");
                    if (filename != null && filename.length() > 0 &&
                        key != null && key.length() > 0 &&
                        path != null && path.length() > 0) {
                        final Intent msgIntent = new Intent("com.ixlerel.dev529291.app899475.AudioCacheUpdater.action.SET_DOWNLOADED",
                            null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            msgIntent.putExtras(intent.getExtras());
                        }
                        msgIntent.putExtra("com.ixlerel.dev529291.app899475.extra.AUDIO_CACHE_FILENAME", filename);
                        msgIntent.putExtra("com.ixlerel.dev529291.app899475.extra.KEY", key);
                        msgIntent.putExtra("com.ixlerel.dev529291.app899475.extra.PATH", path);
                        ContextCompat.startForegroundService(AudioCacheService.this, msgIntent);
                    }
                }
            } else if ("com.ixlerel.dev529291.app899475.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String key = intent.getStringExtra("com.ixlerel.dev529291.app899475.extra.FROM_URI");
                if (key == null || key.length() <= 0) {
                    return;
                }
                if (isCurrent || currentMap.contains(key)) {
                    // Byte counts are cast to int for setProgress, so only values under 2 GiB pass
                    // through unchanged.
                    final long progress = intent.getLongExtra("com.ixlerel.dev529291.app899475.extra.PROGRESS_BYTES", 0);
                    final long total = intent.getLongExtra("com.ixlerel.dev529291.app899475.extra.TOTAL_BYTES", 0);
                    final String path = intent.getStringExtra("com.ixlerel.dev529291.app899475.extra.TO_PATH");
                    // Example: "/x/AudioCache/song.mp3" becomes "song.mp3". A backslash is tried
                    // when no slash is found, a path with neither separator is used whole, and a
                    // null path gives an empty string.
                    String filenameOnly = "";
                    if (path != null) {
                        int i = path.lastIndexOf('/');
                        if (i < 0) {
                            i = path.lastIndexOf('\\');
                        }
                        if (i >= 0) {
                            filenameOnly = path.substring(i + 1);
                        } else {
                            filenameOnly = path;
                        }
                    }
                    final NotificationCompat.Builder builder = getNotificationBuilder();
                    final Notification notification = builder.setContentText(filenameOnly)
                        .setProgress((int) total, (int) progress, false).build();
                    // Uses the same id as startForeground, so this updates the foreground
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.ixlerel.dev529291.app899475.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.ixlerel.dev529291.app899475.extra.FROM_URI");
                if (key == null || key.length() <= 0) {
                    return;
                }
                if (isCurrent || currentMap.contains(key)) {
                    // The status is set before the bookkeeping, so observers hear about the
                    // cancellation before the service may leave the foreground.
                    currentMap.setStatus(key, CacheItem.Status.CANCELLED); // Notify first
                    if (isCurrent || isPending(key)) { // If the download is pending ...
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.ixlerel.dev529291.app899475.FileDownloader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.ixlerel.dev529291.app899475.extra.FROM_URI");
                if (key == null || key.length() <= 0) {
                    return;
                }
                // The status is set to ERROR first. A non-empty message is sent in an ERROR
                // broadcast of its own, and otherwise the generic broadcastError is used. The
                // bookkeeping then matches the CANCELLED branch.
                if (isCurrent || currentMap.contains(key)) {
                    currentMap.setStatus(key, CacheItem.Status.ERROR); // Notify first
                    final String errorMessage = intent.getStringExtra("com.ixlerel.dev529291.app899475.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.ixlerel.dev529291.app899475.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.ixlerel.dev529291.app899475.extra.FILE", errorMessage);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (isCurrent || isPending(key)) { // If the download is pending ...
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}

/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a field
 * and in private SharedPreferences, so the static isLoading, isExpanding and isSaving checks work
 * from any context without a service instance. The static currentPlaylist is the state these paths
 * share: a successful load or expand replaces it, and expand and save read it. Cancel requests are
 * acted on in onStartCommand on the main thread, where they set flags that the worker's code
 * checks. AudioService is told of each loaded or expanded playlist before the matching broadcast
 * goes out.
 */
package com.ixlerel.dev529291.app899475;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1598986638_c82ed38905_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any single service instance. It is replaced inside
     * broadcastPlaylistLoaded and broadcastPlaylistExpanded, and read by EXPAND and SAVE requests.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     * Its name is copied into error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the worker thread and read in onStartCommand on the main thread so a cancel can
     * reach work already in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by CANCEL and never reset in this class, so every later LOAD or EXPAND handled by the
     * same instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate; every broadcast method dereferences it.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audioplayer_1598986638_c82ed38905_PlaylistManager() {
        super("Audioplayer_1598986638_c82ed38905_PlaylistManager");
    }

    // -------------------------------------------------------------------------

    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1598986638_c82ed38905_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the age check in loadPlaylist. Without this extra,
        // onHandleIntent would fall back to a 24-hour limit.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns null on cancel, failure, stale data, a missing file or an I/O error, and sets the
     * matching status in each case except cancel or failure.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSec) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load() so the time spent loading does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // The status is left as the caller set it (LOADING), and onHandleIntent
                    // reports it in its not-loaded or error broadcast.
                    return playlist;
                }
                long ageMilliSec = now - loader.timestamp;
                if (maxAgeMilliSec > 0L) {
                    // A negative age means the timestamp lies in the future and also counts as
                    // stale. Example: maxAge 86,400,000 ms and a timestamp 90,000,000 ms old gives
                    // an age above the limit, so the result is STALE and null. A maxAge of 0 or
                    // less skips this check.
                    if (ageMilliSec < 0L || ageMilliSec > maxAgeMilliSec) {
                        // too old
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // currentPlaylist is not set yet; broadcastPlaylistLoaded sets it afterwards.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Replaces the shared playlist that later SAVE and EXPAND requests act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips saving and falls through to
        // ERROR_SAVING. Only a successful save returns early.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // filename may be null here; broadcastError then leaves that extra out.
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    /**
     * commit() writes synchronously, so the status is stored before the broadcast that follows it
     * is sent, and readStatus in a receiver sees the new value.
     */
    private void saveStatus(String tag, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(tag, status.name());
                edit.commit();
            }
        }
    }

    // -------------------------------------------------------------------------

    @Override // android.app.IntentService
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its single worker thread, so requests run strictly in the
        // order they were queued.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default (86,400,000 ms) applies only when the extra is absent.
                long maxAgeMilliSec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSec);
                    // Three cancel signals are checked: the service flag, the loader's own state,
                    // and an expander left over from an earlier EXPAND in this instance. Any one
                    // of them gives CANCELLED_LOADING even if a playlist was loaded.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist);
                            return;
                        }
                        // The status sent is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING after a loader cancel or failure.
                        broadcastPlaylistNotLoaded(filename);
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND builds a new playlist from the current one's id, name, folder and
                // playback flags, plus tracks from four string-array resources named by the
                // extras.
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    // Captured up front so each error broadcast below can name the playlist.
                    String playlistId = oldPlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(Audioplayer_1598986638_c82ed38905_PlaylistManager.EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so only the boolean extra
                    // decides; savePlaylist then rejects the null name with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;
                    // Checked before any resources are read, so a cancel that arrives before this
                    // request starts stops it at once.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                            if (expander != null) {
                                expander.context = this;
                                expander.folder = oldPlaylist.folder;
                                String[] colFiles = res.getStringArray(filesResId);
                                String[] colTitles = res.getStringArray(titlesResId);
                                String[] colDescriptions = res.getStringArray(descriptionsResId);
                                String[] colTrackTypes = res.getStringArray(trackTypesResId);
                                // Copying these flags lets the expanded playlist keep the old
                                // one's playback options.
                                expander.autoPlay = oldPlaylist.autoPlay;
                                expander.shuffle = oldPlaylist.shuffle;
                                expander.repeat = oldPlaylist.repeat;
                                expander.continuous = oldPlaylist.continuous;
                                // The four arrays are passed side by side to addTracks, and
                                // build() produces the expanded playlist.
                                playlist = expander
                                        .addTracks(colFiles, colTitles, colDescriptions, colTrackTypes)
                                        .build();
                            }
                        }
                    }
                    // Checked after build, so a cancel during expansion wins even over a non-null
                    // result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (playlist != null) {
                        // Order: status, then AudioService, then the broadcast that also replaces
                        // currentPlaylist, then the optional save. The save sets SAVING and then
                        // SAVED or ERROR_SAVING, so the stored status can change after the
                        // expanded broadcast.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                }
                // Reached when no current playlist exists; the error carries neither a filename
                // nor an id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // With no current playlist, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // see onStartCommand()
            }
        }
    }

    // -------------------------------------------------------------------------

    private void broadcastPlaylistSaved(String filename) {
        // Each broadcast uses an action plus the default category and is sent through
        // LocalBroadcastManager, so only receivers in this process get it.
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending so a receiver that calls getCurrentPlaylist already sees the new
            // playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell STALE, NOT_FOUND, ERROR_LOADING and LOADING apart.
        intent.putExtra(Audioplayer_1598986638_c82ed38905_PlaylistManager.EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is always included; filename and playlistId are added only when non-null.
        intent.putExtra(Audioplayer_1598986638_c82ed38905_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper ctx) {
        // These checks read the stored status rather than the field, so they work with no running
        // instance. They report the last status written, even after the service has stopped.
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        // EXPANDING counts as loading here and as saving in isSaving.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    private static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            // valueOf throws IllegalArgumentException for a stored name that matches no constant.
            // A missing key leaves UNKNOWN.
            String statusName = prefs.getString(PREF_STATUS, status.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    // -------------------------------------------------------------------------

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Has to run before any onHandleIntent, since every broadcast uses broadcaster.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Safe old loader, if current loader is saving
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isLoading() || loader.isSaving()) {
                loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCELLED;
            }
        }
        // Cancels an expansion that has not started or is still running.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    // -------------------------------------------------------------------------

    private static final String PREF_STATUS = "STATUS";

    private static final String PREFS_NAME =
            "com.ixlerel.dev529291.app899475.Audioplayer_1598986638_c82ed38905.PlaylistManager";

    private static final String ACTION_PREFIX = "com.ixlerel.dev529291.app899475.Audioplayer_1598986638_c82ed38905.PlaylistManager.";

    /**
     * Every ACTION_ string below begins with this prefix; the EXTRA_ keys do not.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    // Actions (to Service):
    private static final String ACTION_LOAD =
            "com.ixlerel.dev529291.app899475.Audioplayer_1598986638_c82ed38905.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE =
            "com.ixlerel.dev529291.app899475.Audioplayer_1598986638_c82ed38905.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND =
            "com.ixlerel.dev529291.app899475.Audioplayer_1598986638_c82ed38905.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL =
            "com.ixlerel.dev529291.app899475.Audioplayer_1598986638_c82ed38905.PlaylistManager.action.CANCEL";

    // Callbacks (from Service):
    static final String ACTION_PLAYLIST_LOADED =
            "com.ixlerel.dev529291.app899475.Audioplayer_1598986638_c82ed38905.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.ixlerel.dev529291.app899475.Audioplayer_1598986638_c82ed38905.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_SAVED =
            "com.ixlerel.dev529291.app899475.Audioplayer_1598986638_c82ed38905.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ACTION_PLAYLIST_EXPANDED =
            "com.ixlerel.dev529291.app899475.Audioplayer_1598986638_c82ed38905.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_ERROR =
            "com.ixlerel.dev529291.app899475.Audioplayer_1598986638_c82ed38905.PlaylistManager.broadcast.ERROR";

    // Intent extra parameters (from/to Service):
    private static final String EXTRA_FILENAME =
            "com.ixlerel.dev529291.app899475.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.ixlerel.dev529291.app899475.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "com.ixlerel.dev529291.app899475.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.ixlerel.dev529291.app899475.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.ixlerel.dev529291.app899475.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.ixlerel.dev529291.app899475.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.ixlerel.dev529291.app899475.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID =
            "com.ixlerel.dev529291.app899475.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_STATUS =
            "com.ixlerel.dev529291.app899475.PlaylistManager.extra.STATUS";
}

/*
 * Runs as a background service that handles queued intents one at a time on a worker thread, to
 * load a playlist file, expand the current playlist with track tables from string-array resources,
 * or save it to a file. Each outcome is announced through local broadcasts that carry the
 * filename, the playlist id and the name of the status. Every status change goes both to an
 * instance field and to private shared preferences, so the static isLoading, isSaving and
 * isExpanding helpers can report progress from any ContextWrapper without a reference to the
 * service. The loaded or expanded playlist is kept in a static field that expand and save then
 * read. Cancel intents are caught in onStartCommand on the main thread, which sets flags that the
 * worker checks after loading or expanding.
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

public class Audioplayer_1598986410_e022558f82_PlaylistManager extends IntentService {

    // IntentService can perform, e.g. ACTION_LOAD & ACTION_SAVE playlist
    private static final String ACTION_LOAD = "com.ixlerel.dev529291.app899475.Audioplayer_1598986410_e022558f82.PlaylistManager.action.LOAD";
    /**
     * Expects string-array resource ids in the four *_RES_ID extras, plus an optional filename and
     * save flag.
     */
    private static final String ACTION_EXPAND = "com.ixlerel.dev529291.app899475.Audioplayer_1598986410_e022558f82.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.ixlerel.dev529291.app899475.Audioplayer_1598986410_e022558f82.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.ixlerel.dev529291.app899475.Audioplayer_1598986410_e022558f82.PlaylistManager.action.CANCEL";

    // Broadcast event strings to notify activities
    private static final String BROADCAST_ERROR = "com.ixlerel.dev529291.app899475.Audioplayer_1598986410_e022558f82.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev529291.app899475.Audioplayer_1598986410_e022558f82.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev529291.app899475.Audioplayer_1598986410_e022558f82.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev529291.app899475.Audioplayer_1598986410_e022558f82.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev529291.app899475.Audioplayer_1598986410_e022558f82.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Read as a long; createLoadIntent puts 0, which turns off the age check, and the handler
     * falls back to 86400000 ms (24 hours) when the extra is absent.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev529291.app899475.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * This and the next three extras hold resource ids of string arrays; an absent one reads as 0.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev529291.app899475.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev529291.app899475.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev529291.app899475.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev529291.app899475.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev529291.app899475.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_FILENAME = "com.ixlerel.dev529291.app899475.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_STATUS = "com.ixlerel.dev529291.app899475.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev529291.app899475.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Name of the private preferences file; PREFERENCES_STATUS is the only key written, and it
     * holds an enum name.
     */
    private static final String PREFERENCES_NAME = "com.ixlerel.dev529291.app899475.Audioplayer_1598986410_e022558f82.PlaylistManager";
    private static final String PREFERENCES_STATUS = "STATUS";

    /**
     * Static, so the playlist outlives a single service instance within the process; replaced
     * after each successful load or expand.
     */
    private static Playlist currentPlaylist = null;
    /**
     * This field and the next three are volatile because onStartCommand and onDestroy run on the
     * main thread while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once set it stays true for this service instance, so every later load or expand handled by
     * it ends as cancelled.
     */
    private volatile boolean cancelled = false;
    private LocalBroadcastManager localBroadcastManager;

    public Audioplayer_1598986410_e022558f82_PlaylistManager() {
        super("Audioplayer_1598986410_e022558f82_PlaylistManager");
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so one stored status can make
     * both helpers true.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when the preferences or the key are absent; otherwise it parses the name
     * that putStatus stored with status.name().
     */
    private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(PREFERENCES_STATUS)) {
            status = PlaylistStatus.valueOf(
                    sp.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Helper method to build intent to load a playlist file.
     *
     * @param context context
     * @param filename File describing playlist
     * @return Intent to load playlist
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent aimed at this service, with the load action and no data URI.
        Intent intent = new Intent(
                Audioplayer_1598986410_e022558f82_PlaylistManager.ACTION_LOAD,
                null,
                context,
                Audioplayer_1598986410_e022558f82_PlaylistManager.class);
        intent.putExtra(Audioplayer_1598986410_e022558f82_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept a file of any age.
        intent.putExtra(Audioplayer_1598986410_e022558f82_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the playlist, but only if it is not older than maxAgeMillis
     * (no age limit when maxAgeMillis is zero or less).
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        // Kept in the field so that cancel and onStartCommand can reach the loader while load is
        // running.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return null;
        }
        Playlist playlist = null;
        long now, fileAgeMillis;
        try {
            // The time is taken before loading, so the time spent reading the file does not add to
            // the computed age.
            now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            // Returns without changing the status, which stays LOADING; onHandleIntent then
            // decides between cancelled and not loaded.
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                return null;
            }
            // Example: with maxAgeMillis 86400000 and a timestamp 1000 ms before now, the age is
            // 1000 and the playlist is accepted; a timestamp later than now gives a negative age,
            // which is rejected whenever maxAgeMillis is above 0.
            fileAgeMillis = now - playlistLoader.timestamp;
            if (maxAgeMillis <= 0 || fileAgeMillis >= 0 && fileAgeMillis <= maxAgeMillis) {
                playlist = playlistLoader.getPlaylist(this);
                updateStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist here, before onHandleIntent sends the loaded
                // broadcast.
                AudioService.onPlaylistLoaded(playlist);
            } else {
                // The playlist stays null, so the caller sends PLAYLIST_NOT_LOADED with status
                // STALE.
                updateStatus(PlaylistStatus.STALE);
            }
        } catch (FileNotFoundException fnfe) {
            // A missing file gets its own status, so listeners can tell it apart from a read
            // error.
            updateStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Matches the start of the ACTION_ and BROADCAST_ strings, so receivers can match those
     * actions by prefix.
     */
    public static String getActionPrefix() {
        return "com.ixlerel.dev529291.app899475.Audioplayer_1598986410_e022558f82.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, since onCreate runs before onHandleIntent and every
        // broadcast goes through this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save that is in progress is not stopped, but an expander that is pending or running is
        // always cancelled.
        cancel(status != PlaylistStatus.SAVING);
        super.onDestroy();
    }

    private void cancel(boolean cancelLoad) {
        // Only a loader that is still loading or saving is marked; a finished one is left as it
        // is.
        if (cancelLoad) {
            if (playlistLoader != null) {
                if ((playlistLoader.isLoading() || playlistLoader.isSaving()))
                    playlistLoader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCELLED;

            }
        }
        if (playlistExpander != null) {
            if ((playlistExpander.isPending() || playlistExpander.isRunning()))
                playlistExpander.cancel();
        }
    }

    private void updateStatus(PlaylistStatus status) {
        // Stored in memory for broadcasts and persisted so the static helpers see the same value.
        this.status = status;
        putStatus(PREFERENCES_STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;

        editor.putString(key, status.name());
        // commit writes synchronously, so a readStatus call made after this returns sees the new
        // value.
        editor.commit();
    }

    /**
     * Saves the given playlist and notifies listeners that it is finished.
     *
     * @param filename file to save to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty name or a missing playlist ends as ERROR_SAVING; sendErrorBroadcast
        // leaves out a null filename.
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }

        updateStatus(PlaylistStatus.SAVING);
        // Wraps the playlist to be saved and replaces any loader left over from an earlier load.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) return;
        try {
            playlistLoader.save(this, filename);
            // SAVED is recorded before the broadcast, so listeners that query the status see it.
            updateStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(filename);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * Notify listeners that the playlist has been saved
     *
     * @param filename
     */
    private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        // This broadcast and the others add CATEGORY_DEFAULT, so receivers whose filters name that
        // category still match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Notify listeners that an operation on the playlist has failed or was cancelled
     *
     * @param filename
     * @param playlistID
     */
    private void sendErrorBroadcast(final String filename, final String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status at the moment of sending; callers update the status first, so the
        // extra names the failure or the cancel.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename is checked, so isLoading is true from the very
            // start.
            updateStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);
            // playlist file is required
            if (filename == null || "".equals(filename)) {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }
            final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Checked after loading because load itself returns early when cancelled; a cancelled
            // expander also counts here.
            if (cancelled ||
                    (playlistLoader != null &&
                            playlistLoader.isCancelled()) ||
                    (playlistExpander != null &&
                            playlistExpander.isCancelled())) {
                updateStatus(PlaylistStatus.CANCELLED_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }
            // Here the status is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if the loader
            // failed, and listeners receive it in the extra.
            if (playlist == null) {
                // send notice that the playlist didn't load
                Intent notice = new Intent();
                notice.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notice.addCategory(Intent.CATEGORY_DEFAULT);
                notice.putExtra(EXTRA_STATUS, status.name());
                notice.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(notice);
                return;
            }
            // announce tracks available to all listeners of intent broadcast
            if (playlist != null) {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The current playlist is set before the broadcast, so receivers calling
                // getCurrentPlaylist get the new one.
                Audioplayer_1598986410_e022558f82_PlaylistManager.setCurrentPlaylist(playlist);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                localBroadcastManager.sendBroadcast(broadcast);
                return;
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // While EXPANDING, isLoading, isSaving and isExpanding all return true.
            updateStatus(PlaylistStatus.EXPANDING);
            final Playlist original = Audioplayer_1598986410_e022558f82_PlaylistManager.getCurrentPlaylist();
            if (original == null) {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
                return;
            }
            boolean saveAfterExpanding = false;
            int filesID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int audioTypesID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename also passes this test, so the save flag is read; savePlaylist then
            // rejects the null name with ERROR_SAVING.
            if (!"".equals(filename)) {
                saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }
            Playlist playlist = original;
            // Taken from the original, so error broadcasts name the playlist that was being
            // expanded.
            String playlistID = original.id;
            if (cancelled) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, playlistID);
                return;
            } else if (playlist != null) {
                Resources r = getResources();
                if (r == null) playlist = null;
                else {
                    // Kept in the field so a cancel can reach it; it takes the id, name and
                    // metadata of the original.
                    playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (playlistExpander == null)
                        playlist = null;
                    else {
                        // read track tables from string-array resources
                        final String[] filenames = r.getStringArray(filesID);
                        final String[] titles = r.getStringArray(titlesID);
                        final String[] descriptions = r.getStringArray(descriptionsID);
                        final String[] audioTypes = r.getStringArray(audioTypesID);
                        // The expander gets this service as its context along with the folder,
                        // category, author and image URL of the original.
                        playlistExpander.context = this;
                        playlistExpander.folder = playlist.folder;
                        playlistExpander.category = playlist.category;
                        playlistExpander.author = playlist.author;
                        playlistExpander.imageUrl = playlist.imageUrl;
                        // The four arrays are handed to addTracks in the order files, titles,
                        // descriptions, types, and build yields the new playlist.
                        playlist = playlistExpander.addTracks(filenames, titles, descriptions, audioTypes).build();
                    }
                }
            }
            // Catches a cancel that arrived while tracks were being added.
            if (playlistExpander != null &&
                    playlistExpander.isCancelled()) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, playlistID);
                return;
            }
            if (playlist != null) {
                // Order: status, AudioService, broadcast, then the optional save, which moves the
                // status on to SAVING and then SAVED or ERROR_SAVING.
                updateStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    Audioplayer_1598986410_e022558f82_PlaylistManager.setCurrentPlaylist(playlist);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(broadcast);
                }
                if (saveAfterExpanding) savePlaylist(playlist, filename);
            } else {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, playlistID);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever playlist is current, whether it came from a load or an expand; a null
            // one ends as ERROR_SAVING.
            updateStatus(PlaylistStatus.SAVING);
            final Playlist playlist = Audioplayer_1598986410_e022558f82_PlaylistManager.getCurrentPlaylist();
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int startFlags, int startId) {
        // Runs on the main thread when the intent arrives, so the cancel reaches a loader or
        // expander that is busy on the worker thread; stopSelf with no start id asks the service
        // to stop even if other intents are queued.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) playlistLoader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCELLED;
            if (playlistExpander != null) playlistExpander.cancel();
            stopSelf();
        }
        // The superclass queues every intent for onHandleIntent, including a cancel intent, which
        // that method leaves without action.
        return super.onStartCommand(intent, startFlags, startId);
    }

}

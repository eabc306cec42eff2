/*
 * Runs playlist loads, expansions and saves one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. A load reads a list file through
 * Playlist.PlaylistLoader and checks its age. An expand builds a new playlist from the static
 * currentPlaylist plus four string-array resources, and can then save it. A save writes
 * currentPlaylist to a file. Every step writes a PlaylistStatus name to shared preferences, so the
 * static isLoading, isSaving and isExpanding helpers can query progress from any context. Cancel
 * requests are handled on the main thread in onStartCommand, where they set a flag and stop the
 * loader and expander that the worker thread reads.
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

public class Audioplayer_1598986921_efdf5f9140_PlaylistManager extends IntentService {
	private static final String PREFIX = "com.ixlerel.dev529291.app899475.Audioplayer_1598986921_efdf5f9140.PlaylistManager."; // prefix for intent actions and broadcasts

	/**
	 * Shared-preferences file that holds the STATUS key; saveStatus writes it and readStatus reads
	 * it.
	 */
	private static final String PREFS_NAME = "com.ixlerel.dev529291.app899475.Audioplayer_1598986921_efdf5f9140.PlaylistManager";

	public static String getPrefix() {
		return Audioplayer_1598986921_efdf5f9140_PlaylistManager.PREFIX;
	}

	private LocalBroadcastManager broadcastManager;

	/**
	 * Private, so code outside this class starts a load through createLoadIntent.
	 */
	private final static String ACTION_LOAD = PREFIX + "action.LOAD"; // load playlist

	public final static String ACTION_EXPAND = PREFIX + "action.EXPAND"; // expands a playlist and saves it if applicable

	public final static String ACTION_SAVE = PREFIX + "action.SAVE"; // save playlist

	public final static String ACTION_CANCEL = PREFIX + "action.CANCEL"; // cancel a running process

	// returned extras in broadcasted PlaylistManager Intents
	public static final String EXTRA_STATUS = "com.ixlerel.dev529291.app899475.PlaylistManager.extra.STATUS";

	public static final String EXTRA_FILENAME = "com.ixlerel.dev529291.app899475.PlaylistManager.extra.FILENAME";

	public static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev529291.app899475.PlaylistManager.extra.PLAYLIST_ID";

	// passed extras in started PlaylistManager Intents
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev529291.app899475.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev529291.app899475.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev529291.app899475.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev529291.app899475.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev529291.app899475.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev529291.app899475.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Key under which the current PlaylistStatus name is persisted.
	 */
	private final static String STATUS = "STATUS"; // status of entire playlist processing

	// broadcasts
	public final static String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";

	public final static String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";

	public final static String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

	public final static String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	public final static String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	/**
	 * Volatile because the worker thread replaces it on each load and save while onStartCommand
	 * and onDestroy read and cancel it on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set on the main thread by ACTION_CANCEL and checked by the load and expand branches on the
	 * worker thread.
	 */
	private volatile boolean cancelled;

	// the currently loaded or expanded playlist
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1598986921_efdf5f9140_PlaylistManager.currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return Audioplayer_1598986921_efdf5f9140_PlaylistManager.currentPlaylist;
	}

	/**
	 * Passes a max age of 0, which loadPlaylist treats as no age limit, so any successfully read
	 * file counts as fresh.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1598986921_efdf5f9140_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Reads the persisted status rather than the in-memory field, so it works without a running
	 * service; EXPANDING counts as both loading and saving.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Sets only the in-memory status; the persisted value keeps whatever was last written until
	 * the first setStatus call.
	 */
	public Audioplayer_1598986921_efdf5f9140_PlaylistManager() {
		super("Audioplayer_1598986921_efdf5f9140_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	@Override public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A loader that is saving is left running so an in-progress write is not interrupted; an
	 * expander is cancelled whether it is running or still pending.
	 */
	@Override public void onDestroy() {
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			// cancel any long-running loading (fetching or reading existing list)
			loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			// cancel any long-running expansion
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a loader or
	 * expander already busy in onHandleIntent; the cancel intent is still queued afterward, and
	 * onHandleIntent ignores it.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null) {
					// Cancel any long-running loading (fetching or reading existing list).
					loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCELLED;
				}

				if (expander != null) {
					// cancel any long-running expansion
					expander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// One day applies only when the extra is absent; createLoadIntent always passes 0.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day by default

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Null also results from not found, I/O error or cancel; the status set inside
				// loadPlaylist tells these cases apart.
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs); // returns null if stale

				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					// loading was cancelled
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					broadcastPlaylistLoaded(playlist, filename);
				} else {
					// The broadcast carries the status, such as STALE or NOT_FOUND, so receivers
					// can tell why nothing loaded.
					broadcastPlaylistNotLoaded(filename);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works only on a playlist already placed here by a load, an earlier
				// expand or setCurrentPlaylist.
				Playlist playlist = Audioplayer_1598986921_efdf5f9140_PlaylistManager.currentPlaylist;

				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String playlistId = playlist.id;

				// get parameters for the expand operation
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				// Each id defaults to 0 when absent; getStringArray throws
				// Resources.NotFoundException for an unknown id, so callers need to supply all
				// four.
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables saving here; a null filename passes this test, and
				// savePlaylist then rejects it with ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist expandedPlaylist = null;

				// Checked before the expander exists, so a cancel that arrives first skips
				// building entirely.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources r = getResources();

					if (r != null) {
						// set up state
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

						if (expander != null) {
							// The four arrays are passed side by side to addTracks.
							String[] files = r.getStringArray(filesResId);
							String[] titles = r.getStringArray(titlesResId);
							String[] descriptions = r.getStringArray(descriptionsResId);
							String[] trackTypes = r.getStringArray(trackTypesResId);
							// Copies the source playlist's metadata so the expanded playlist keeps
							// it.
							expander.context = this;

							expander.description = playlist.description;
							expander.artwork = playlist.artwork;
							expander.author = playlist.author;
							expander.options = playlist.options;

							expandedPlaylist = expander
							   .addTracks(files, titles, descriptions, trackTypes)
							   .build();
						}
					}
				}

				// Checked before the null result, so a cancelled build reports CANCELLED_EXPANDING
				// rather than ERROR_EXPANDING.
				if (expander != null && expander.isCancelled()) {
					// expansion was cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is told first; broadcastPlaylistExpanded then replaces
						// currentPlaylist with the expanded one.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						broadcastPlaylistExpanded(expandedPlaylist);

						if (saveAfterExpanding) {
							// Moves the status through SAVING to SAVED or ERROR_SAVING, so after a
							// save the final status is no longer EXPANDED.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// A null currentPlaylist or a missing filename ends with ERROR_SAVING and an error
				// broadcast.
				savePlaylist(Audioplayer_1598986921_efdf5f9140_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// taken care of in onStartCommand()
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return null;

		Playlist playlist = null;

		try {
			// Captured before the file is read, so the age is measured from the time of the
			// request.
			long currentTimeMillis = System.currentTimeMillis();

			// load the list file
			loader.load(this, filename);

			// ..and make sure it LOADED and NOT CANCELLED
			if (loader.isCancelled() || loader.hasFailed()) {
				return playlist;
			}

			// make sure list isn't stale
			long expiredMillisecs = currentTimeMillis - loader.timestamp;
			// Example: max age 86400000 and a timestamp two hours old give an elapsed 7200000,
			// which is fresh; a future timestamp makes the elapsed value negative, which is stale;
			// a max age of 0 or less accepts any timestamp.
			if ((maxAgeMillisecs <= 0) || (expiredMillisecs >= 0 && expiredMillisecs <= maxAgeMillisecs)) {
				// get the playlist
				playlist = loader.getPlaylist(this);

				setStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(playlist);
			} else {
				// it's stale
				setStatus(PlaylistStatus.STALE);
			}
		} catch (FileNotFoundException e) {
			// Caught before IOException because FileNotFoundException is its subclass.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();

			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Replaces the loader field with one wrapping this playlist, so onDestroy and cancel act on
	 * the save loader.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);

		if (loader == null) return;

		try {
			loader.save(this, filename);

			setStatus(PlaylistStatus.SAVED);

			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Static so callers need only a ContextWrapper; valueOf accepts only enum names, which
	 * saveStatus writes through name().
	 */
	private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(STATUS)) {
			ret = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return ret;
	}

	/**
	 * In-memory copy read by onDestroy and by the broadcasts that report status.
	 */
	private volatile PlaylistStatus status;

	/**
	 * Memory first, then preferences, so broadcasts and readStatus see the same value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(STATUS, status);
	}

	private void saveStatus(String name, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(name, value.name());
				// commit writes synchronously, so the status is stored before any following
				// broadcast is sent.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Set before sending, so receivers can call getCurrentPlaylist and find the loaded
		// playlist.
		Audioplayer_1598986921_efdf5f9140_PlaylistManager.currentPlaylist = playlist;

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		Audioplayer_1598986921_efdf5f9140_PlaylistManager.currentPlaylist = playlist;

		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The status is always included; filename and playlist id are added only when non-null, so
	 * receivers check for them.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}
}

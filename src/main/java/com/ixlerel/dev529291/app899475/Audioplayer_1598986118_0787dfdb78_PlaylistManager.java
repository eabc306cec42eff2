/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService, and reports each outcome to the app through local broadcasts. Each step records a
 * PlaylistStatus both in memory and in SharedPreferences, so the static isLoading, isExpanding and
 * isSaving checks can read it from any context. A load stores its result in the static
 * currentPlaylist. Expand and save then work on that shared value, so an expand only succeeds
 * after a load has set it. Cancel requests are caught in onStartCommand on the main thread and
 * reach the running task through volatile fields.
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

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous "load", "expand" and "save" tasks.
 */
public class Audioplayer_1598986118_0787dfdb78_PlaylistManager extends IntentService {

	/**
	 * Volatile because it is written on the worker thread and read in onDestroy on the main
	 * thread; sendError copies its name into every error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Held in fields so onStartCommand and onDestroy can cancel whichever loader or expander is
	 * running; each new load or save replaces the loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Process-wide result of the last successful load or expand, and the input for later expand
	 * and save requests.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	/**
	 * SharedPreferences file holding a single status entry, written by saveStatus and read by
	 * readStatus.
	 */
	private static final String PREFS_NAME = "com.ixlerel.dev529291.app899475.Audioplayer_1598986118_0787dfdb78.PlaylistManager";
	private static final String PREFS_STATUS_KEY = "STATUS";

	private static final String ACTION_PREFIX = "com.ixlerel.dev529291.app899475.Audioplayer_1598986118_0787dfdb78.PlaylistManager.";
	private static final String ACTION_PACKAGE = "com.ixlerel.dev529291.app899475.Audioplayer_1598986118_0787dfdb78.PlaylistManager.action.";
	private static final String BROADCAST_PACKAGE = "com.ixlerel.dev529291.app899475.Audioplayer_1598986118_0787dfdb78.PlaylistManager.broadcast.";
	private static final String EXTRAS_PACKAGE = "com.ixlerel.dev529291.app899475.PlaylistManager.extra.";

	/**
	 * Default age limit for a load intent that carries no max-age extra: 86,400,000 ms.
	 */
	private static final long kMaxMetaAgeMillisecs = 1000L * 60L * 60L * 24L; // 1 day
	private static final String EXTRA_FILENAME = EXTRAS_PACKAGE + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRAS_PACKAGE + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRAS_PACKAGE + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRAS_PACKAGE + "TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRAS_PACKAGE + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRAS_PACKAGE + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_STATUS = EXTRAS_PACKAGE + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRAS_PACKAGE + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRAS_PACKAGE + "SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PACKAGE + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PACKAGE + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PACKAGE + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PACKAGE + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PACKAGE + "ERROR";

	private static final String ACTION_LOAD = ACTION_PACKAGE + "LOAD";
	private static final String ACTION_SAVE = ACTION_PACKAGE + "SAVE";
	private static final String ACTION_EXPAND = ACTION_PACKAGE + "EXPAND";
	private static final String ACTION_CANCEL = ACTION_PACKAGE + "CANCEL";

	/**
	 * Set by a cancel intent on the main thread and polled by the worker during load and expand.
	 */
	private volatile boolean cancelled;

	/**
	 * Constructor required by the OS.  Don't call it yourself.
	 */
	public Audioplayer_1598986118_0787dfdb78_PlaylistManager() {
		super("Audioplayer_1598986118_0787dfdb78_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {

		// The explicit component routes the intent to this service; the action selects the branch
		// in onHandleIntent.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1598986118_0787dfdb78_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A limit of 0 turns off the age check in loadPlaylist, so playlists built here never come
		// back STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 = forever
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				// LOADING is written before the filename is validated, so a status reader sees
				// LOADING even for a request that fails at once.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, kMaxMetaAgeMillisecs);
				if (filename == null || "".equals(filename)) {

					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null /* no playlist id */);
				} else {

					// loadPlaylist returns null for stale, missing, unreadable, failed or
					// cancelled playlists and sets the matching status.
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// check for cancellation initiated via Intent ACTION_CANCEL or by the loader or expander
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// The cancel check comes before the null check, so a cancel always gives
						// CANCELLED_LOADING even when a playlist was produced.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(filename, null /* no playlist id */);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Storing the playlist before the broadcast means receivers that
								// call getCurrentPlaylist get the new value.
								setCurrentPlaylist(playlist);
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Status here is what loadPlaylist set: STALE, NOT_FOUND or
							// ERROR_LOADING, or still LOADING if the loader reported failure
							// without throwing.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;

				// Read once into a local so the whole expansion uses one playlist, even if
				// setCurrentPlaylist is called meanwhile.
				Playlist playlistSource = currentPlaylist;
				Playlist playlistExpanded = null;

				if (playlistSource == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null /* no filename */, null /* no playlistId */);
					return;
				}

				playlistId = playlistSource.id;
				// 0 is not a valid resource id, so the callers must supply all four arrays;
				// otherwise getStringArray throws Resources.NotFoundException.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename forces no save. A null filename still allows it, and
				// savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				// Catches a cancel that arrived before expansion started; the error broadcast
				// carries the playlist id but no filename.
				if (cancelled) {

					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null /* no filename */, playlistSource.id);
					return;
				} else if (playlistSource != null) {

                    Resources resources = getResources();
					if (resources != null) {

                        // Assigned to the field before the tracks are added, so a cancel arriving
                        // during addTracks reaches this expander.
                        expander = new Playlist.PlaylistExpander(playlistSource.id, playlistSource.name);
                        if (expander != null) {

                            expander.context = this;
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] types = resources.getStringArray(trackTypesResId);
                            // Metadata is copied from the source, so the expanded playlist keeps
                            // its author, category, description and image.
                            expander.author = playlistSource.author;
                            expander.category = playlistSource.category;
                            expander.description = playlistSource.description;
                            expander.imageUrl = playlistSource.imageUrl;
                            playlistExpanded = expander.addTracks(files, titles, descriptions, types).build();
                        }
					} else {
						playlistExpanded = null;
					}
				}

				// Checked after build because the expander may have been cancelled while it ran.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null /* no filename */, playlistSource.id);
				} else {
					if (playlistExpanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast and before the playlist
						// becomes current.
						AudioService.onPlaylistExpanded(playlistExpanded);
						if (playlistExpanded != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlistExpanded);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save then moves the status through SAVING to SAVED or ERROR_SAVING,
						// so the EXPANDED status is overwritten.
						if (saveAfterExpanding) {
							savePlaylist(playlistExpanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the last load or expand left as current; if there is none, this
				// ends with ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService queues intents for one worker thread, so a cancel is acted on here instead
		// of waiting behind the running task.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		// Stored in the field before loading so a cancel can set its cancelMode while load runs.
		loader = new Playlist.PlaylistLoader();

		Playlist playlist = null;

		if (loader != null) {
			try {
				// Taken before load, so the age is measured from the request. With a one-day
				// limit, a timestamp 90,000,000 ms earlier gives age 90,000,000 > 86,400,000, so
				// STALE.
				long nowMillis = System.currentTimeMillis();
				loader.load(Audioplayer_1598986118_0787dfdb78_PlaylistManager.this, filename);
				// check again to detect cancellation or failure during loading
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long playlistAge = nowMillis - loader.timestamp;
					// check max age - 0 = forever
					if (maxAgeMillisecs > 0L && (playlistAge < 0L || playlistAge > maxAgeMillisecs)) {

						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(Audioplayer_1598986118_0787dfdb78_PlaylistManager.this);

						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {

				// A missing file is an expected case, so it gets its own status and no stack
				// trace.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {

				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * On success this sends a saved broadcast, and on failure an error broadcast; any null or
	 * empty input goes straight to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null /* no playlistId */);
		} else {

			setStatus(PlaylistStatus.SAVING);
			// The new loader wraps the playlist and replaces the field, so onStartCommand and
			// onDestroy now act on the save.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {

				loader.save(Audioplayer_1598986118_0787dfdb78_PlaylistManager.this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				sendError(filename, null);
			}
		}
	}

	private void sendSaved(String filename) {

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Takes the status from the field, so every caller calls setStatus first to make the broadcast
	 * show the reason.
	 */
	private void sendError(String filename, String playlistId) {

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * commit writes synchronously, so a static status check made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {

		this.status = status;
		saveStatus(PREFS_STATUS_KEY, status);
	}

	private void saveStatus(String key, PlaylistStatus status) {

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {

			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString(key, status.name());
				prefsEdit.commit();
			}
		}
	}

	/**
	 * EXPANDING counts as loading as well, so callers treat an expansion as still busy.
	 */
	static boolean isLoading(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as SAVING since an expansion may be followed by a save
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	private static PlaylistStatus readStatus(ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {

			if (prefs.contains(PREFS_STATUS_KEY)) {
				// Only saveStatus writes this key, always with an enum name(), so valueOf gets a
				// valid constant; a missing key yields UNKNOWN.
				status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {

		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist value) {

		currentPlaylist = value;
	}

	public static String getActionPrefix() {

		return ACTION_PREFIX;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is handled, so every broadcast send in this class has a
		// manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running loader is not flagged cancelled while the status is SAVING, so shutting down
		// does not cut a save short.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCELLED;
		}
		// An expander that is still running or pending is cancelled so it stops once the service
		// is destroyed.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}
}

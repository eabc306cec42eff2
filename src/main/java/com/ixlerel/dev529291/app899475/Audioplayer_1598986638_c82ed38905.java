/*
 * Runs an audio playlist screen: it lists the tracks in a RecyclerView, drives a bound
 * AudioService through start intents, and mirrors that service's state in the seek bar, title,
 * time labels and play/pause buttons. On create it either builds the playlist directly from
 * resource arrays or asks the playlist manager service to load or expand it;
 * PlaylistManagerReceiver later installs that result and hands it to the player through
 * syncServicePlaylist. AudioServiceReceiver reacts to playback broadcasts only while the shown
 * playlist is the one the service holds, as tested by isPlayingCurrentPlaylist. The three
 * receivers and the player binding are set up in onStart and torn down in onStop. Context-menu
 * actions set ringtones after permission requests, share tracks, manage cached downloads or load
 * track metadata into dialogs.
 */
package com.ixlerel.dev529291.app899475;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the click, row-click and row-context-menu listener interfaces so the transport
 * buttons, list rows and row menus all call back into this one activity, which the adapter
 * receives three times in refreshList.
 */
public class Audioplayer_1598986638_c82ed38905 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
	private int toolbarColor;
	private String statusText;
	/**
	 * The value -1 means not yet resolved; onCreate fills it from ThemeResolver, and both share
	 * paths pass it to ThemeResolver.getLabel to build their fallback text.
	 */
	int accentColor = -1;
	/**
	 * Holds the list position of the track waiting for a ringtone, notification or alarm
	 * assignment while permissions are requested, because requestRingtonePermission and
	 * requestWriteSettingsPermission store their item index here; -1 means nothing is pending.
	 */
	private int pendingRingtoneType = -1;
	private View infoDialogView;
	private CacheSyncTask cacheSyncTask;
	private AudioCacheService audioCacheService;
	private LocalBroadcastManager broadcastManager;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private boolean alarmEnabled = true, shareEnabled = true, shareActionEnabled = true;
	private boolean ringtoneEnabled = true, notificationEnabled = true;
	/**
	 * Request code (1, 2 or 3) of the pending sound assignment, or -1; onActivityResult reads it
	 * back after the write-settings screen to resume the same request.
	 */
	private int pendingPermissionRequest = -1;
	private static boolean firstRun = true;
	/**
	 * Static, so a single checker is shared by every instance of this activity; only
	 * isParentReachable uses it.
	 */
	private static AndromoActivity.ParentReachabilityChecker parentReachabilityChecker = new AndromoActivity.ParentReachabilityChecker();
	private AudioService audioService;
	private CacheRequest cacheRequest;
	/**
	 * Replaced in onStart from PodcastPreferences each time the activity becomes visible.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Turns playback broadcasts from the audio service into UI updates; it is registered in
	 * onStart and unregistered in onStop, so it only runs while the activity is visible.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts about a playlist other than the one shown are ignored entirely, so a
			// service playing another screen's list never moves this screen's seek bar or title.
			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.ixlerel.dev529291.app899475.broadcast.STATE_CHANGED".equals(action)) {
				// The STATE extra must hold the exact name of an AudioService.State constant,
				// since Enum.valueOf is used to turn it back into the enum.
				String stateName = intent.getStringExtra("com.ixlerel.dev529291.app899475.extra.STATE");
				intent.getIntExtra("com.ixlerel.dev529291.app899475.extra.PLAYER_TYPE", 0);
				AudioService.State state = AudioService.State.valueOf(stateName);
				switch(state) {
				case Playing:
					isPlayerUiEnabled();
					refreshPlayerUi();
					// The pause button shows only if the service is also playing this playlist,
					// which updatePlayPauseButtons checks again.
					updatePlayPauseButtons(true);
					startBlinking();
					break;
				// While paused the blinker toggles the current-time label on and off; every other
				// state calls startBlinking, which stops it and leaves the label visible.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null)
						blinker.start();
					break;
				case Stopped:
					// The seek bar reference is cleared in onStop, so it is looked up again here
					// before being reset.
					if (seekBar == null)
						seekBar = findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);

					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					startBlinking();
					// A title left over from a playing track is blanked, while the no-track
					// message stays on screen.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;
				case Preparing:
					// Preparing shows the service's now-playing text at once and already shows the
					// pause button, before the track has loaded.
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());

					updatePlayPauseButtons(true);
					startBlinking();
					if (seekBar != null)
						seekBar.setProgress(0);

					setCurrentTime("0:00");
					break;
				default:
					break;
				}
				// Rows are rebound after every state change so they reflect the new playback
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();

			} else if ("com.ixlerel.dev529291.app899475.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position uses the same units as audioService.getDuration(), which
					// refreshPlayerUi set as the seek bar's maximum.
					int seekPosition = intent.getIntExtra("com.ixlerel.dev529291.app899475.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				} else {
					isSeekLoggingEnabled();
				}
			} else if ("com.ixlerel.dev529291.app899475.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingEnabled();
				String playerText = intent.getStringExtra("com.ixlerel.dev529291.app899475.extra.NOW_PLAYING_TEXT");
				// An empty text falls back to the no-track string; a non-empty text is blanked
				// when the service is stopped and the title already shows something else, so a
				// stopped player does not keep advertising a track.
				if (playerText == null || playerText.length() == 0) {
					playerText = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						AudioService.State state = audioService.getState();
						if (state == AudioService.State.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
							playerText = "";
						}
					}
				}
				setTrackTitle(playerText);
			} else if ("com.ixlerel.dev529291.app899475.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.ixlerel.dev529291.app899475.broadcast.ERROR".equals(action)) {
				// Errors replace the track title; a null message leaves the title unchanged.
				String errorMessage = intent.getStringExtra("com.ixlerel.dev529291.app899475.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isCacheSyncEnabled();
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlerel.dev529291.app899475.SetRingtoneService.RINGTONE_SET".equals(action)) {
				;
			} else if ("com.ixlerel.dev529291.app899475.SetRingtoneService.ERROR".equals(action)) {
				;
			}
		}
	}

	/**
	 * Receives results from the playlist manager service: a loaded or expanded playlist replaces
	 * the field and is pushed to the player, a missing one triggers expansion, and expansion
	 * errors stop the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			Playlist.RepeatMode repeatMode;
			Playlist.PlayMode shuffleMode;
			Playlist managerPlaylist;
			if ("com.ixlerel.dev529291.app899475.Audioplayer_1598986638_c82ed38905.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean updatePlayer = false;
				// Computed before the playlist field is replaced, so it compares the service
				// against the old list; it can only be true when audioService is non-null, which
				// the later audioService.setPlaylist call relies on.
				if (audioService != null)
					updatePlayer = (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// Modes are read from preferences first and written onto the manager's playlist,
				// so a freshly loaded list keeps the user's current shuffle and repeat choices.
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				managerPlaylist = Audioplayer_1598986638_c82ed38905_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null) {
					playlist = managerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Writes the installed playlist back through the manager so the saved file
					// carries the current modes.
					savePlaylist();
					if (updatePlayer) {
						// Hands the list over again after syncServicePlaylist and resets the
						// resume position so playback starts from the beginning of a track.
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					isPlayerUiEnabled();
					refreshPlayerUi();
					isSeekLoggingEnabled();
					if (audioService != null && isPlayingCurrentPlaylist()) {
						AudioService.State state = audioService.getState();
						if (state == AudioService.State.Paused) {
							if (blinker != null)
								blinker.start();
						}
					}
					isCacheSyncEnabled();
				}
			} else if ("com.ixlerel.dev529291.app899475.Audioplayer_1598986638_c82ed38905.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No stored playlist was found, so one is built by expansion; the result arrives
				// later as PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			} else if ("com.ixlerel.dev529291.app899475.Audioplayer_1598986638_c82ed38905.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updatePlayer = false;
				if (audioService != null)
					updatePlayer = (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				managerPlaylist = Audioplayer_1598986638_c82ed38905_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null) {
					playlist = managerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (updatePlayer) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					isCacheSyncEnabled();
				}
				// Stops the refresh animation even when the manager returned no playlist, so the
				// spinner cannot stay running.
				stopRefreshAnimation();
			} else if ("com.ixlerel.dev529291.app899475.Audioplayer_1598986638_c82ed38905.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.ixlerel.dev529291.app899475.Audioplayer_1598986638_c82ed38905.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusName = intent.getStringExtra("com.ixlerel.dev529291.app899475.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
					// has an effect here.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	// Hands the given playlist to the player service, keeping the service's current track selected in it.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens unless both the service and the new list exist; with no previous service
		// list the new one is handed over unchanged.
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.prepareSync();
				// When the service's list is neither matched by the activity's playlist nor the
				// same list as the new one, the method returns and the service keeps playing its
				// own list.
				if (!oldPlaylist.matches(playlist)) {
					if (!oldPlaylist.isSameAs(newPlaylist))
						return;

					// Example: if the old list's index is 2 and its item 2 is the service's
					// current item, index 2 is selected in the new list; if the old index is -1
					// and the service plays item X found at position 4 of the new list, index 4 is
					// selected, falling back to a URL match when the item itself is not found.
					int trackIndex = oldPlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							trackIndex = newPlaylist.indexOf(item);
							if (trackIndex == -1)
								trackIndex = newPlaylist.indexOfUrl(item.url);
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex))
						newPlaylist.setCurrentIndex(trackIndex);
				}
				// Copies the service's playback state into the list so rows built from it show the
				// real state.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	private static boolean isPlayerUiEnabled() {
		return true;
	}

	private static boolean isSeekLoggingEnabled() {
		return false;
	}

	private static boolean isNowPlayingEnabled() {
		return true;
	}

	private static boolean isCacheSyncEnabled() {
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A refresh requested before the menu existed left progressRunning set, so the
			// animation is started now that the item is available.
			if (progressRunning)
				startRefreshAnimation();

		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				MenuItem modeItem = subMenu.findItem(getShuffleMode() == Playlist.PlayMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (modeItem != null)
					modeItem.setChecked(true);
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (mode) {
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem modeItem = subMenu.findItem(itemId);
				if (modeItem != null)
					modeItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	private void stopRefreshAnimation() {
		// Collapsing the action view ends the animation that startRefreshAnimation began by
		// expanding it; progressRunning is cleared so onCreateOptionsMenu will not restart it.
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

		progressRunning = false;
	}

	private void savePlaylist() {
		// The intent carries only the file name; the playlist itself is handed over through the
		// manager's static setter on the next line, which must happen before startService.
		Intent serviceIntent = new Intent("com.ixlerel.dev529291.app899475.Audioplayer_1598986638_c82ed38905.PlaylistManager.action.SAVE", null, this, Audioplayer_1598986638_c82ed38905_PlaylistManager.class);
		serviceIntent.putExtra("com.ixlerel.dev529291.app899475.PlaylistManager.extra.FILENAME", "Audioplayer_1598986638_c82ed38905_playlist.json");
		Audioplayer_1598986638_c82ed38905_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	/**
	 * Connection to the audio cache service; on connect it points the service at the shared cache
	 * file and merges this screen's own cache file into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			final LocalBinder localBinder = (LocalBinder)binder;
			audioCacheService = (AudioCacheService) localBinder.service.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeCacheFile("Audioplayer_1598986638_c82ed38905_cache.dat");
			isCacheSyncEnabled();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// Losing the cache service also drops any cached request, because it belonged to the
			// lost connection.
			cacheRequest = null;
			isCacheSyncEnabled();
		}
	};

	/**
	 * Each run flips the current-time label between visible and invisible, producing the blink
	 * while paused; blinkVisible records which state the next run applies.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				int visibility = View.INVISIBLE;
				if (blinkVisible)
					visibility = View.VISIBLE;

				currentTimeView.setVisibility(visibility);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second for the playback position; it reschedules itself only while
	 * the service reports playing, so pausing or stopping ends the loop.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService == null)
				return;
			if (seekBar == null) {
				isSeekLoggingEnabled();
				return;
			}

			int progressTime = audioService.getCurrentPosition();
			// A position of -1 means the service has none, so the label resets to 0:00 while that
			// value is passed to the seek bar unchanged.
			if (progressTime != -1) {
				seekBar.setProgress(progressTime);
				setCurrentTime(TimeFormatter.format(progressTime));
			} else {
				seekBar.setProgress(progressTime);
				setCurrentTime("0:00");
			}
			if (audioService.isPlaying())
				seekBar.postDelayed(progressRunnable, 1000);
		}
	};

	/**
	 * Connection to the player service; on connect it refreshes the UI, agrees with the service on
	 * which playlist object both use, then starts any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			final LocalBinder localBinder = (LocalBinder)binder;
			audioService = (AudioService) localBinder.service.get();
			serviceBound = true;

			refreshPlayerUi();
			isSeekLoggingEnabled();
			if (audioService != null && isPlayingCurrentPlaylist()) {
				AudioService.State state = audioService.getState();
				if (state == AudioService.State.Paused) {
					if (blinker != null)
						blinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist playingPlaylist = audioService.getPlaylist();
				// A service holding no list or an empty one simply receives this screen's
				// playlist.
				if (playingPlaylist == null || playingPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setResumeEnabled(false);
				} else {
					// If the service already plays an equivalent list, the activity adopts the
					// service's object so both share one current index and state, and the adapter
					// is repointed to it.
					if (playlist.isSameAs(playingPlaylist)) {
						playlist = playingPlaylist;
						audioService.resumePosition = 0;
						audioService.setResumeEnabled(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(playingPlaylist);
					}
				}
				isCacheSyncEnabled();
				// An explicit auto-play track from the launching intent wins over needsRefresh,
				// and both are cleared so a later reconnect does not replay.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					needsRefresh = false;
				} else if (needsRefresh) {
					playTrack(0);
					needsRefresh = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};
	private TextView currentTimeView;
	private TextView totalTimeView;

	/**
	 * Views are looked up lazily and cached; onStop clears titleView and seekBar so they are
	 * looked up again after a restart.
	 */
	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(currentTime);
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeView == null)
			totalTimeView = findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(totalTime);
	}

	private void setTrackTitle(String title) {
		// statusText keeps the last title shown; the receivers compare it with the no-track string
		// and it is saved in the instance state.
		statusText = title;
		if (titleView == null)
			titleView = findViewById(R.id.track_title);

		if (titleView != null)
			titleView.setText(title);
	}

	/**
	 * Tint colours used by the controls; they keep this default until applyThemeColors runs.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * Passing -1 takes the active colour from the toolbar theme's primary colour; the inactive
	 * colour defaults to the active one and is replaced by the theme's secondary colour when a
	 * toolbar theme exists. Play, pause, prev, next, title and times get the active colour; the
	 * shuffle and repeat indicators start with the inactive one.
	 */
	private void applyThemeColors(int color) {
		ImageView img;
		if (color == -1) {
			final int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeAttributes(this, toolbarThemeId));
			}
		} else {
			activeColor = color;
		}
		inactiveColor = activeColor;
		final int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeAttributes(this, toolbarThemeId), activeColor);
		}

		img = findViewById(R.id.play);
		if (img != null)
			img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		img = findViewById(R.id.pause);
		if (img != null)
			img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView txt = findViewById(R.id.track_title);
		if (txt != null)
			txt.setTextColor(activeColor);

		txt = findViewById(R.id.time_current);
		if (txt != null)
			txt.setTextColor(activeColor);

		img = findViewById(R.id.prev);
		if (img != null)
			img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		img = findViewById(R.id.next);
		if (img != null)
			img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		img = findViewById(R.id.indicator_shuffle);
		if (img != null)
			img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		img = findViewById(R.id.indicator_repeat);
		if (img != null)
			img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		txt = findViewById(R.id.time_total);
		if (txt != null)
			txt.setTextColor(activeColor);
	}

	/**
	 * Names the sound type for error toasts; any type other than ringtone, notification or alarm
	 * throws IllegalArgumentException, and setRingtone is only reached with those three.
	 */
	private String getSetTypeName(int setType) {
		switch (setType) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + setType);
		}
	}

	/**
	 * Returns the lowercase type name with the suffix added, giving audio_event.
	 */
	private static String buildEventName() { return "Audio".toLowerCase() + "_event"; }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audioplayer_1598986638_c82ed38905_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * bindPending is set as soon as bindService is called and reset in onStop, so onStart and
	 * playTrack do not bind twice before the connection callback sets serviceBound.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;

	/**
	 * When set, the next connection or refreshList starts track 0; onCreate clears it.
	 */
	private boolean needsRefresh;
	private boolean cacheBound;
	private AudioServiceReceiver audioReceiver;
	private MenuItem refreshMenuItem;
	/**
	 * True while the track-info dialog is showing; it is saved and restored with the instance
	 * state and cleared by the dialog's OK and cancel handlers.
	 */
	boolean showingTrackInfo;
	/**
	 * Set when the activity is retained across a configuration change and cleared again in
	 * onPause.
	 */
	private boolean configChanging;

	/**
	 * Track position requested through the AutoPlayTrack intent extra, or -1 for none; it is
	 * consumed by the first of playerConnection or refreshList that can start it.
	 */
	private int autoPlayTrack = -1;
	private Playlist playlist;
	/**
	 * Preferences win: loadRepeatMode returns OFF by default whenever the preference file is
	 * available, so the playlist, service and OFF fallbacks apply only when getPlayerPrefs returns
	 * null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatMode();
		if (mode == null) {
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Same lookup as getRepeatMode for the shuffle mode, with SEQUENTIAL as the stored default.
	 */
	private Playlist.PlayMode getShuffleMode() {
		Playlist.PlayMode mode = loadShuffleMode();
		if (mode == null) {
			if (playlist != null)
				mode = playlist.playMode;
			else if (audioService != null)
				mode = audioService.getPlayMode();
			else
				mode = Playlist.PlayMode.SEQUENTIAL;
		}
		return mode;
	}

	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			// Stored names are written by setRepeatMode from enum names; a name that matches no
			// constant would make valueOf throw IllegalArgumentException.
			String modeName = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
			return Playlist.RepeatMode.valueOf(modeName);
		}
		return null;
	}

	private Playlist.PlayMode loadShuffleMode() {
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			String modeName = prefs.getString(PLAYLIST_MODE_KEY, Playlist.PlayMode.SEQUENTIAL.name());
			return Playlist.PlayMode.valueOf(modeName);
		}
		return null;
	}

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private static final String LIST_INDEX_KEY = "listIndex";
	/**
	 * Player preferences live in one named file that holds the repeat and shuffle modes, separate
	 * from the activity-scoped preferences used for the list position.
	 */
	private SharedPreferences getPlayerPrefs() { return getSharedPreferences("com.ixlerel.dev529291.app899475.AudioActivity", MODE_PRIVATE); }

	private void restoreListPosition() {
		// Reads the activity-scoped preferences written by saveListPosition; with no saved value
		// the list scrolls to position 0.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	private static final String PLAYER_STATE_KEY = "playerState";
	private static final String CURRENT_TRACK_KEY = "currentTrack";
	private void saveListPosition() {
		if (layoutManager != null) {
			// Stores the first fully visible row; when no row is fully visible NO_POSITION is
			// replaced by 0 so restoreListPosition always gets a valid index.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX_KEY, listIndex);
					if (playlist != null) {
						// The playlist's state and current index are saved next to the scroll
						// position; commit writes synchronously before onPause returns.
						editor.putString(PLAYER_STATE_KEY, playlist.state.name());
						editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void showConfirmDialog(final String message,
			final DialogInterface.OnClickListener clickListener,
			final DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one click listener, which tells them apart by the which argument; the
		// cancel listener covers back-button dismissal.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
		.setPositiveButton(android.R.string.ok, clickListener)
		.setNegativeButton(android.R.string.cancel, clickListener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	private boolean canWriteSettings() {
		// From API 23 writing system settings needs a separate user grant; on older versions the
		// check always passes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);

		return true;
	}
	TextView titleView = null;
	private SeekBar seekBar;

	private void playTrack(int itemIndex) {
		// The current index is moved first so the playlist handed to the service already points at
		// the chosen track.
		if (playlist != null)
			playlist.setCurrentIndex(itemIndex);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item is taken from the adapter; with no adapter or no item at that position nothing
		// is sent to the service.
		final AudioItem item = (adapter != null ? adapter.getItem(itemIndex) : null);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setResumeEnabled(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.ixlerel.dev529291.app899475.extra.TRACK_INDEX", itemIndex);
			// The track is started with startService before any binding, so playback continues
			// after onStop unbinds the activity.
			startService(playIntent);
			// Dropping the cached title view forces the next setTrackTitle to look it up again.
			titleView = null;
			// If not yet bound, binding now lets the connection callback refresh the UI; when
			// already bound the UI is refreshed directly.
			if (!serviceBound) {
				bindPending = true;
				bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
			} else {
				refreshPlayerUi();
			}
		}
	}

	private ImageButton playButton;
	private ImageButton pauseButton;
	private void refreshPlayerUi() {
		// Re-finds the seek bar every time and works only when it exists; the controls stay
		// enabled only while the service plays this screen's playlist.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				final boolean audioLoaded = audioService.isAudioLoaded();
				if (audioLoaded) {
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when none is shown yet or it shows
					// the no-track text, so an error message or a blanked title set by the
					// receivers is left alone.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());

					int currentPos = audioService.getCurrentPosition();
					String pos;
					if (currentPos != -1) {
						seekBar.setProgress(currentPos);
						pos = TimeFormatter.format(currentPos);
					} else {
						seekBar.setProgress(0);
						pos = "0:00";
					}
					setCurrentTime(pos);
					// The duration is reused both for the total-time label and, earlier, as the
					// seek bar's maximum.
					currentPos = audioService.getDuration();
					if (currentPos != -1)
						pos = TimeFormatter.format(currentPos);
					else
						pos = "0:00";

					setTotalTime(pos);
					// Starts the once-a-second position polling when playback is already running.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only drags by the user seek, and only when the service plays this
						// playlist; programmatic setProgress calls from the receivers and the
						// polling loop are ignored.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist())
								audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// For a foreign or missing service playlist the controls are reset to an idle look
				// with the no-track title.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				startBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		// Two playlists count as the same by Playlist.isSameAs, not by object identity; without a
		// service or playlist the answer is false.
		if (audioService != null && playlist != null)
			return playlist.isSameAs(audioService.getPlaylist());

		return false;
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Exactly one of the two buttons is visible: pause while this playlist is playing, play
		// otherwise.
		boolean showPause = (playing && isPlayingCurrentPlaylist());
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private int lastRotation = -1;
	/**
	 * Stops the blinker and forces the time label visible, so a label blinked off while paused is
	 * not left hidden.
	 */
	private void startBlinking() {
		if (blinker != null) {
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	private Toast toast = null;
	private void showToast(String text) {
		// One Toast instance is reused, so a new message replaces the one showing instead of
		// queueing behind it; empty and null texts are ignored.
		if (text != null && text.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Returns true when the item was consumed; onOptionsItemSelected passes unhandled items on to
	 * the superclass.
	 */
	private boolean handleMenuItem(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.PlayMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.PlayMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			// Repeat changes from the menu apply only when a playlist exists.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			// Saves the scroll position before expansion replaces the list, so refreshList can
			// restore it afterwards.
			saveListPosition();
			expandPlaylist();
			buildEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		case R.id.share:
			{
				String nowPlaying = "";
				// With audio loaded the service's now-playing text is shared, plus the track URL
				// when the item allows link sharing; otherwise the playlist's current item is
				// formatted instead.
				if (audioService != null && audioService.isAudioLoaded()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						nowPlaying = getString(R.string.listening_to, title);

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.isLinkShareable()) {
							if (nowPlaying.length() > 0)
								nowPlaying += " ";

							nowPlaying += currentItem.url;
						}
					}
				} else {
					if (playlist != null) {
						int currentTrack = playlist.getCurrentIndex();
						if (currentTrack != -1) {
							AudioItem currentItem = playlist.getCurrentItem();
							nowPlaying = formatNowPlaying(currentItem);
						}
					}
				}
				// When neither source yields text, the share falls back to the label from
				// ThemeResolver.getLabel wrapped in the listening-to string.
				if (nowPlaying.length() == 0)
					nowPlaying = getString(R.string.listening_to, ThemeResolver.getLabel(this, accentColor));

				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(sendIntent);
				handled = true;
			}
			break;
		}

		return handled;
	}

	/**
	 * Builds the listening-to text for one item. Example: title Song, no album, artist Band, year
	 * 1999 gives Song (Band, 1999), followed by a space and the URL when the item allows link
	 * sharing; with no title the URL alone is used, and a null item leaves the inner text empty.
	 */
	private String formatNowPlaying(AudioItem item) {
		String nowPlaying = "";
		String title;
		String album, artist, year;
		boolean hasAlbum, hasArtist, hasYear;
		if (item != null) {
			title = item.title;
			if (title != null && title.length() > 0) {
				album = item.album;
				artist = item.artist;
				year = item.year;
				hasAlbum = (album != null && album.length() > 0);
				hasArtist = (artist != null && artist.length() > 0);
				hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					nowPlaying = title + " ";
					nowPlaying += "(";
					if (hasAlbum) {
						nowPlaying += album;
						if (hasArtist) {
							nowPlaying += ", ";
							nowPlaying += artist;
						}
						if (hasYear) {
							nowPlaying += ", ";
							nowPlaying += year;
						}
					} else if (hasArtist) {
						nowPlaying += artist;
						if (hasYear) {
							nowPlaying += ", ";
							nowPlaying += year;
						}
					} else if (hasYear) {
						nowPlaying += year;
					}
					nowPlaying += ")";
				} else {
					nowPlaying = title;
				}
				if (item.isLinkShareable()) {
					if (nowPlaying.length() > 0)
						nowPlaying += " ";

					nowPlaying += item.url;
				}
			} else {
				title = item.url;
				if (title != null && title.length() > 0)
					nowPlaying = item.url;
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// The menu handler gets the item first; only items it does not consume reach the
		// superclass.
		return handleMenuItem(item) || super.onOptionsItemSelected(item);
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions from the adapter are ignored.
		if (position < 0)
			return;

		playTrack(position);
		buildEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

			if (notificationEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

			if (alarmEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

			if (shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Item ids carry the row position set when the menu was built, so -1 marks an item this
		// activity did not create.
		int itemIndex = item.getItemId();
		if (itemIndex == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();
		// Track info stores the item and shows the progress dialog; onPrepareDialog then starts
		// the metadata lookup for it.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemIndex);
				if (audioItem != null) {
					pendingTrackItem = audioItem;
					showDialog(GETTING_TRACK_INFO_DIALOG_ID);
				}
			}
			return true;
		}
		switch (groupId) {
		case 1:
			if (ringtoneEnabled) {
				// Sound assignments first need the system-settings write grant, then storage
				// permission; the row position travels through both steps.
				if (canWriteSettings())
					requestRingtonePermission(REQUEST_CODE_RINGTONE_WRITE_STORAGE, itemIndex);
				else
					requestWriteSettingsPermission(REQUEST_CODE_RINGTONE_WRITE_STORAGE, itemIndex);
			}
			break;
		case 2:
			if (notificationEnabled) {
				if (canWriteSettings())
					requestRingtonePermission(REQUEST_CODE_NOTIFICATION_WRITE_STORAGE, itemIndex);
				else
					requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION_WRITE_STORAGE, itemIndex);
			}
			break;
		case 3:
			if (alarmEnabled) {
				if (canWriteSettings())
					requestRingtonePermission(REQUEST_CODE_ALARM_WRITE_STORAGE, itemIndex);
				else
					requestWriteSettingsPermission(REQUEST_CODE_ALARM_WRITE_STORAGE, itemIndex);
			}
			break;
		case 4:
			if (shareEnabled) {
				Intent sendIntent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						// Shares the formatted text for the chosen row; a missing item or playlist
						// shows an error toast instead of starting the share.
						String nowPlaying = formatNowPlaying(audioItem);
						if (nowPlaying.length() == 0)
							nowPlaying = getString(R.string.listening_to, ThemeResolver.getLabel(this, accentColor));

						sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (sendIntent != null)
					startActivity(sendIntent);
			}
			break;
		case 11:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemIndex);
				// Downloads with auto-play apply only to remote items that are not live streams.
				if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
					// Two distinct request codes keep the play and reload pending intents from
					// replacing each other.
					int requestCode = RequestCodeGenerator.next();
					Playlist currentPlaylist = playlist;
					String title = audioItem.title;
					Intent playIntent = new Intent("com.ixlerel.dev529291.app899475.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.ixlerel.dev529291.app899475.extra.TRACK_INDEX", itemIndex);
					playIntent.putExtra("com.ixlerel.dev529291.app899475.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null)
						playIntent.putExtra("com.ixlerel.dev529291.app899475.extra.PLAYLIST_ID", currentPlaylist.id);

					playIntent.putExtra("com.ixlerel.dev529291.app899475.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1598986638_c82ed38905_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty())
						playIntent.putExtra("com.ixlerel.dev529291.app899475.extra.TITLE", title);

					Intent loadIntent = Audioplayer_1598986638_c82ed38905_PlaylistManager.createLoadIntent(this, "Audioplayer_1598986638_c82ed38905_playlist.json");
					// The play intent also carries a pending intent that reloads this screen's
					// saved playlist through the manager, followed by the pending intent that
					// starts playback once the download ends.
					playIntent.putExtra("com.ixlerel.dev529291.app899475.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
					PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (playPendingIntent != null) {
						// The bound cache service is called directly; without a binding the same
						// download is requested through a DOWNLOAD intent with the auto-play
						// extras.
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.url, false, true, playPendingIntent);
						} else {
							Intent downloadIntent = new Intent("com.ixlerel.dev529291.app899475.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.ixlerel.dev529291.app899475.extra.FROM_URI", audioItem.url);
							downloadIntent.putExtra("com.ixlerel.dev529291.app899475.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.ixlerel.dev529291.app899475.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(downloadIntent);
						}
						buildEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case 12:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemIndex);
				// Plain download without auto-play, again only for remote items that are not live
				// streams, sent directly or by intent depending on the binding.
				if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
					if (audioCacheService == null) {
						Intent downloadIntent = new Intent("com.ixlerel.dev529291.app899475.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.ixlerel.dev529291.app899475.extra.FROM_URI", audioItem.url);
						downloadIntent.putExtra("com.ixlerel.dev529291.app899475.extra.AUTOPLAY", false);
						startService(downloadIntent);
					} else {
						audioCacheService.download(audioItem.url);
					}
				}
			}
			break;
		case 13:
			// Cancelling needs the bound cache service; without it nothing happens.
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(itemIndex);
				if (audioItem != null)
					audioCacheService.cancelDownload(audioItem.url);
			}
			break;
		case 14:
		case 15:
			playTrack(itemIndex);
			buildEventName();
			getActivityTitleForAnalytics();
			break;
		case 16:
			// Pause and stop are sent only when the row is the current track of the playlist the
			// service is playing; both first disable resume.
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
				audioService.resumePosition = 0;
				audioService.setResumeEnabled(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
		case 17:
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
				audioService.resumePosition = 0;
				audioService.setResumeEnabled(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		case 18:
			// Rewinding the current playing track seeks the service to 0 and clears the cached
			// position; any other row only has its cached position cleared, which needs the cache
			// service. Rows are redrawn only when something changed.
			if (audioService != null && playlist != null) {
				boolean changed = false;
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
					audioService.resumePosition = 0;
					audioService.setResumeEnabled(false);
					audioService.seekTo(0);
					if (audioCacheService != null)
						audioCacheService.setPosition(playlist.getItemUrl(itemIndex), 0);
					changed = true;
				} else if (audioCacheService != null) {
					audioCacheService.setPosition(playlist.getItemUrl(itemIndex), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;
		case 19:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemIndex);
				if (audioItem != null) {
					// Deletes the cached copy directly through the bound service, or through a
					// DELETE intent when the service is not bound.
					if (audioCacheService == null) {
						Intent deleteIntent = new Intent("com.ixlerel.dev529291.app899475.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.ixlerel.dev529291.app899475.extra.FROM_URI", audioItem.url);
						startService(deleteIntent);
					} else {
						audioCacheService.deleteItem(audioItem.url);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	AudioItem pendingTrackItem;
	InfoTask infoTask;
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds only when neither bound nor already binding; the START intent creates the service
		// if it is not running.
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent serviceIntent = new Intent("com.ixlerel.dev529291.app899475.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.ixlerel.dev529291.app899475.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
		}
		// Each receiver is registered only while its field is null and onStop unregisters and
		// nulls it, so repeated starts never register one twice.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev529291.app899475.broadcast.STATE_CHANGED");
			filter.addAction("com.ixlerel.dev529291.app899475.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixlerel.dev529291.app899475.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixlerel.dev529291.app899475.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixlerel.dev529291.app899475.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev529291.app899475.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixlerel.dev529291.app899475.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev529291.app899475.Audioplayer_1598986638_c82ed38905.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixlerel.dev529291.app899475.Audioplayer_1598986638_c82ed38905.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixlerel.dev529291.app899475.Audioplayer_1598986638_c82ed38905.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixlerel.dev529291.app899475.Audioplayer_1598986638_c82ed38905.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixlerel.dev529291.app899475.Audioplayer_1598986638_c82ed38905.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}
		// Puts the controls into a consistent state before any broadcast or connection arrives.
		refreshPlayerUi();
	}

	@Override
	protected boolean isParentReachable() {
		return parentReachabilityChecker.isReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }
	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the scroll position, the playlist state and the current index every time the
		// activity leaves the foreground.
		saveListPosition();
		configChanging = false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Expandable playlists are saved when the activity stops, unless the manager is already
		// saving.
		if (playlistExpandable) {
			if (!Audioplayer_1598986638_c82ed38905_PlaylistManager.isSaving(this))
				savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding here, with playback started through startService, lets the service keep
		// playing while the activity is invisible.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindPending = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are dropped so the next lookups find the views of the current layout.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (infoDialogView != null) {
				View scrollView = infoDialogView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					// The scroll offset is read from the live dialog view only while track info is
					// showing; otherwise the last stored value is saved.
					infoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", infoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressRunning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	private boolean playlistExpandable;
	private boolean progressRunning;
	private boolean needRefreshAction;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The broadcast manager must be set before onStart registers the receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audioplayer_1598986638_c82ed38905_activity_title);
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated layout keeps its own root id rather than taking the stub's.
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentColor == -1)
			accentColor = ThemeResolver.getAccentColor(this);

		boolean trackInfo = false;
		if (savedInstanceState != null) {
			// A saved pending track item also counts as track info showing, which later sets the
			// load's max age to 0.
			trackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
				trackInfo = true;

			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The restored title is written straight into the view so it shows before the service
			// connects.
			if (statusText != null)
				setTrackTitle(statusText);

			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			// A missing AutoPlayTrack extra yields -1, meaning no auto-play.
			autoPlayTrack = intent.getIntExtra(AutoPlayTrack, -1);
			intent.getBooleanExtra(fromNotification, false);
		}
		needsRefresh = false;
		// A load already running in the manager service is not started again; its result will
		// still reach the receiver.
		if (!Audioplayer_1598986638_c82ed38905_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audioplayer_1598986638_c82ed38905_track_types,
					R.array.Audioplayer_1598986638_c82ed38905_track_files
					);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The maximum age is 86400000 milliseconds (24 hours), dropped to 0 when a
				// track-info dialog was showing or pending.
				final long maxAge = (!showingTrackInfo && !trackInfo ? 86400000L : 0L);
				Intent loadIntent = new Intent("com.ixlerel.dev529291.app899475.Audioplayer_1598986638_c82ed38905.PlaylistManager.action.LOAD", null, this, Audioplayer_1598986638_c82ed38905_PlaylistManager.class);
				loadIntent.putExtra("com.ixlerel.dev529291.app899475.PlaylistManager.extra.FILENAME", "Audioplayer_1598986638_c82ed38905_playlist.json");
				loadIntent.putExtra("com.ixlerel.dev529291.app899475.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(loadIntent);
			} else {
				// Non-expandable playlists are built right away from the track resource arrays,
				// with the stored modes, and the list is filled at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audioplayer_1598986638_c82ed38905/playlist_3";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
						R.array.Audioplayer_1598986638_c82ed38905_track_files,
						R.array.Audioplayer_1598986638_c82ed38905_track_titles,
						R.array.Audioplayer_1598986638_c82ed38905_track_descriptions,
						R.array.Audioplayer_1598986638_c82ed38905_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.playMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshList();
			}
		} else {
			// After a restore these flags come from the bundle; only a fresh start recomputes
			// them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audioplayer_1598986638_c82ed38905_track_types,
						R.array.Audioplayer_1598986638_c82ed38905_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audioplayer_1598986638_c82ed38905_PlaylistManager.isExpanding(this))
				startRefreshAnimation();

		}
		// Makes the volume keys adjust the music stream while this screen is showing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		findViewById(R.id.contentAdLayout);
		AdLoader.load();
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();
		// -1 makes applyThemeColors take its colours from the toolbar theme until
		// onToolbarSwatchReady supplies the swatch colours.
		applyThemeColors(-1);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		findViewById(R.id.contentAdLayout);
		AdLoader.load();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int contrastColor) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);

		}
		applyThemeColors(contrastColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.reload();
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case TRACK_INFO_DIALOG_ID:
			{
				infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(infoDialogView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Both OK and cancel clear the flag, so the dialog is not restored after
						// rotation once dismissed.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
			}
			break;
		case GETTING_TRACK_INFO_DIALOG_ID:
			{
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// Removing the dialog rather than dismissing it makes the next showDialog
						// call create and prepare it afresh.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingTrackItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
						}
					}
				});
			}
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 50: // returning from the write-settings screen
			{
				if (canWriteSettings()) {
					// When the settings grant was given, the stored request resumes with the
					// storage-permission step for the same row; otherwise the pending request is
					// dropped.
					if (pendingPermissionRequest != -1 && pendingRingtoneType != -1)
						requestRingtonePermission(pendingPermissionRequest, pendingRingtoneType);
				} else {
					pendingPermissionRequest = -1;
					pendingRingtoneType = -1;
				}
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_CODE_RINGTONE_WRITE_STORAGE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
			break;
		case REQUEST_CODE_NOTIFICATION_WRITE_STORAGE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case REQUEST_CODE_ALARM_WRITE_STORAGE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionRequest = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Intent extra keys other components use to start this activity on a given track.
	 */
	protected static final String AutoPlayTrack = "AutoPlayTrack";
	protected static final String fromNotification = "fromNotification";

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG_ID) {
			if (showingTrackInfo && infoDialogView != null) {
				TextView txt = infoDialogView.findViewById(R.id.title_text);
				if (txt != null)
					txt.setText((infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title)));

				final View artistHeading = infoDialogView.findViewById(R.id.artist_heading);
				final View artistLine = infoDialogView.findViewById(R.id.artist_line);
				txt = infoDialogView.findViewById(R.id.artist_text);
				// Artist, album, year, stream status and description each show their heading,
				// divider and text only when the text is non-empty; an empty or null value hides
				// all three.
				if (infoArtist != null && infoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);

					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);

					if (txt != null) {
						txt.setText(infoArtist);
						txt.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);

					if (artistLine != null)
						artistLine.setVisibility(View.GONE);

					if (txt != null)
						txt.setVisibility(View.GONE);

				}
				final View albumHeading = infoDialogView.findViewById(R.id.album_heading);
				final View albumLine = infoDialogView.findViewById(R.id.album_line);
				txt = infoDialogView.findViewById(R.id.album_text);
				if (infoAlbum != null && infoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);

					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);

					if (txt != null) {
						txt.setText(infoAlbum);
						txt.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);

					if (albumLine != null)
						albumLine.setVisibility(View.GONE);

					if (txt != null)
						txt.setVisibility(View.GONE);

				}
				final View yearHeading = infoDialogView.findViewById(R.id.year_heading);
				final View yearLine = infoDialogView.findViewById(R.id.year_line);
				txt = infoDialogView.findViewById(R.id.year_text);
				if (infoYear != null && infoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);

					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);

					if (txt != null) {
						txt.setText(infoYear);
						txt.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);

					if (yearLine != null)
						yearLine.setVisibility(View.GONE);

					if (txt != null)
						txt.setVisibility(View.GONE);

				}
				final View shoutcastHeading = infoDialogView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = infoDialogView.findViewById(R.id.shoutcast_line);
				txt = infoDialogView.findViewById(R.id.shoutcast_text);
				if (infoShoutcast != null && infoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);

					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);

					if (txt != null) {
						txt.setText(infoShoutcast);
						txt.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);

					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);

					if (txt != null)
						txt.setVisibility(View.GONE);

				}
				View descHeading = infoDialogView.findViewById(R.id.description_heading);
				View descLine = infoDialogView.findViewById(R.id.description_line);
				txt = infoDialogView.findViewById(R.id.description_text);
				if (infoDescription != null && infoDescription.length() > 0) {
					if (descHeading != null)
						descHeading.setVisibility(View.VISIBLE);

					if (descLine != null)
						descLine.setVisibility(View.VISIBLE);

					if (txt != null) {
						txt.setText(infoDescription);
						txt.setVisibility(View.VISIBLE);
						final ScrollView scrollView = infoDialogView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll is applied after the dialog is laid out;
							// earlier it would have no content height to scroll within.
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, infoScrollY);
								}
							});

						}
					}
				} else {
					if (descHeading != null)
						descHeading.setVisibility(View.GONE);

					if (descLine != null)
						descLine.setVisibility(View.GONE);

					if (txt != null)
						txt.setVisibility(View.GONE);

				}
			}
		} else if (id == GETTING_TRACK_INFO_DIALOG_ID) {
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				// Live streams are queried with MetadataLoader unless this same URL last returned
				// empty metadata, in which case empty info is shown without a new request.
				if (item.type.isLiveStream()) {
					if (isNewStatus(item.url)) {
						pendingTrackItem = item;
						MetadataLoader.Listener listener = new MetadataLoader.Listener() {
							@Override
							public void onMetadataLoaded(final StreamInfo streamInfo) {
								// An empty result marks the URL in lastBadHtml so the next request
								// for it skips the lookup; any real result clears the mark.
								if (streamInfo == StreamInfo.empty()) {
									lastBadHtml = item.url;
								} else {
									lastBadHtml = null;
								}
								showTrackInfo(item, streamInfo);
							}
						};
						MetadataLoader metadataLoader = new MetadataLoader(listener);
						infoTask = metadataLoader;
						metadataLoader.execute(item.url);
					} else {
						showTrackInfo(item, StreamInfo.empty());
					}
				} else {
					pendingTrackItem = item;
					MetadataListener listener = new MetadataListener() {
						@Override
						public void onMetadataLoaded() {
							showTrackInfo(item, null);
						}
					};
					// Asset tracks are opened from the playlist's folder when it is set, e.g.
					// folder a and url b.mp3 give a/b.mp3; other tracks are read remotely from
					// their URL.
					if (item.isAsset()) {
						AssetMetadataTask assetMetadataTask = new AssetMetadataTask(listener);
						infoTask = assetMetadataTask;
						try {
							String url = item.url;
							String folderName = playlist.folder;
							if (folderName != null && !"".equals(folderName)) {
								url = folderName + "/" + url;
							}
							AssetFileDescriptor fd = getAssets().openFd(url);
							assetMetadataTask.execute(fd);
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingTrackItem = null;
							// On an asset error the dialog removal is posted so it runs after
							// onPrepareDialog has returned.
							if (handler != null)
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
									}
								});
						}
					} else {
						RemoteMetadataTask task = new RemoteMetadataTask(listener);
						infoTask = task;
						task.execute(item.url);
					}
				}
			} else {
				// With no pending item there is nothing to look up, so the progress dialog is
				// removed.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
						}
					});
				}
			}
		}
	}

	private String infoTitle;
	private String infoAlbum;
	private String infoArtist;
	private String infoYear;
	private String infoShoutcast;
	private String infoDescription;
	/**
	 * URL of the last live stream that returned empty metadata, or null; marked volatile because
	 * it is written from the metadata callback.
	 */
	private volatile String lastBadHtml;
	/**
	 * Clears the task state, then on the handler thread swaps the progress dialog for the info
	 * dialog. Stream info adds the song title below the track title and a block of listener and
	 * bitrate lines; artist, album and year are always reset to empty and the description comes
	 * from the item.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		infoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
					if (streamInfo != null && streamInfo != StreamInfo.empty()) {
						String separator = System.getProperty("line.separator");
						String title = streamInfo.getSongTitle();
						// Two line separators put a blank line between the track title and the
						// stream's song title.
						if (title.length() > 0)
							infoTitle = item.title + separator + separator + title;
						else
							infoTitle = item.title;

						infoShoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
								getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + separator +
								getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + separator +
								getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + separator +
								getString(R.string.metadata_bitrate, streamInfo.bitrate);
					} else {
						infoTitle = item.title;
						infoShoutcast = "";
					}
					infoArtist = "";
					infoAlbum = "";
					infoYear = "";
					infoDescription = item.description;
					// The scroll offset is reset so a new track's description opens at the top.
					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);
					isNewStatus(item.url);
				}
			});
		}
	}

	/**
	 * True only for a non-null URL that differs from the last one marked as empty.
	 */
	private boolean isNewStatus(String url) {
		if (url != null) {
			if (!url.equals(lastBadHtml))
				return true;
		}
		return false;
	}

	private int infoScrollY;
	/**
	 * Ids for the two showDialog dialogs; onCreateDialog and onPrepareDialog switch on them.
	 */
	private static final int TRACK_INFO_DIALOG_ID = 2;
	/**
	 * Created with the activity, so posted work runs on the thread that built it.
	 */
	private final Handler handler = new Handler();
	private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;
	/**
	 * Puts a playlist built from the asset path into the manager's static slot, then asks the
	 * manager to expand it from the resource arrays and save it afterwards; the result arrives as
	 * PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent loadIntent = new Intent("com.ixlerel.dev529291.app899475.Audioplayer_1598986638_c82ed38905.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1598986638_c82ed38905_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audioplayer_1598986638_c82ed38905/playlist_3";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.playMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audioplayer_1598986638_c82ed38905_PlaylistManager.setCurrentPlaylist(expander.build());
		loadIntent.putExtra("com.ixlerel.dev529291.app899475.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1598986638_c82ed38905_track_files);
		loadIntent.putExtra("com.ixlerel.dev529291.app899475.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1598986638_c82ed38905_track_titles);
		loadIntent.putExtra("com.ixlerel.dev529291.app899475.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1598986638_c82ed38905_track_descriptions);
		loadIntent.putExtra("com.ixlerel.dev529291.app899475.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1598986638_c82ed38905_track_types);
		loadIntent.putExtra("com.ixlerel.dev529291.app899475.PlaylistManager.extra.FILENAME", "Audioplayer_1598986638_c82ed38905_playlist.json");
		loadIntent.putExtra("com.ixlerel.dev529291.app899475.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(loadIntent);
		startRefreshAnimation();
	}

	private void startRefreshAnimation() {
		// With the refresh item available its action view is expanded now; otherwise
		// progressRunning stays true so onCreateOptionsMenu starts the animation once the menu
		// exists.
		boolean refreshItemProgress = (refreshMenuItem != null);
		if (refreshItemProgress)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

		progressRunning = !refreshItemProgress;
	}

	/**
	 * Creates the adapter on first use and later only swaps its playlist, then restores the scroll
	 * position and starts any pending auto-play.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1598986638_c82ed38905));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||: a track starts when the service is stopped, or when it
				// is paused on another playlist, so a paused track of this same playlist is not
				// restarted.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			} else {
				// Without a pending auto-play track, track 0 is started only when needsRefresh was
				// set.
				if (!needsRefresh)
					return;

				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					playTrack(0);
			}
			needsRefresh = false;
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int currentTrack = 0;
					if (playlist != null)
						currentTrack = playlist.getCurrentIndex();
					playIntent.putExtra("com.ixlerel.dev529291.app899475.extra.TRACK_INDEX", currentTrack);
					playIntent.putExtra("com.ixlerel.dev529291.app899475.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					buildEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			} else if (viewId == R.id.prev) {
				// When the service plays this list, previous and next go to the service; otherwise
				// only the local playlist's current index moves and the rows are redrawn.
				if (isPlayingCurrentPlaylist())
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isPlayingCurrentPlaylist())
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceType.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast for the new state.
				Playlist.PlayMode mode = getShuffleMode();
				if (mode == Playlist.PlayMode.SEQUENTIAL)
					setShuffleMode(Playlist.PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			} else if (viewId == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
				// step.
				Playlist.RepeatMode mode = getRepeatMode();
				switch(mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, updates the indicator and stores it
	 * under REPEAT_MODE_KEY, where getRepeatMode reads it first.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * OFF uses the plain icon in the inactive colour, ONE_TRACK the single-track icon in the
	 * active colour, and ALL_TRACKS the plain icon in the active colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicatorRepeat = findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			int color;
			switch (repeatMode) {
			case OFF:
				indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;
			case ONE_TRACK:
				indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;
			case ALL_TRACKS:
				indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicatorRepeat.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;
			default:
				indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			indicatorRepeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Shuffles the local playlist when SHUFFLE is chosen, then also the service's playlist unless
	 * it shares its order with the local one, so a list adopted from the service is not shuffled
	 * twice. The mode is stored under PLAYLIST_MODE_KEY.
	 */
	private void setShuffleMode(Playlist.PlayMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.playMode = shuffleMode;
			if (shuffleMode == Playlist.PlayMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		else
			servicePlaylist = null;

		if (servicePlaylist != null) {
			servicePlaylist.playMode = shuffleMode;
			if (shuffleMode == Playlist.PlayMode.SHUFFLE && (playlist != null ? !servicePlaylist.sharesOrderWith(playlist) : true))
				servicePlaylist.shuffle();
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);

	}

	/**
	 * SEQUENTIAL resets the icon and uses the inactive colour; SHUFFLE keeps the current icon and
	 * only tints it with the active colour.
	 */
	private void updateShuffleIndicator(Playlist.PlayMode shuffleMode) {
		ImageButton indicatorShuffle = findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			int color;
			switch (shuffleMode) {
			case SEQUENTIAL:
				indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
			case SHUFFLE:
				color = activeColor;
				break;
			default:
				indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			indicatorShuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks in order for mounted external storage, a playlist, a valid row, a non-live item, and
	 * telephony for ringtones, showing a toast for the first failure; it then passes the item,
	 * folder and type to SetRingtoneService.
	 */
	private void setRingtone(int itemIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(itemIndex))
					item = playlist.getItem(itemIndex);
				else
					item = null;

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent serviceIntent = new Intent(this, SetRingtoneService.class);
					serviceIntent.putExtra("com.ixlerel.dev529291.app899475.SetRingtoneService.AUDIO_ITEM", item);
					serviceIntent.putExtra("com.ixlerel.dev529291.app899475.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					serviceIntent.putExtra("com.ixlerel.dev529291.app899475.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(serviceIntent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Records the pending request, then asks the user to open the system write-settings screen;
	 * the result returns to onActivityResult with request code 50, and declining or cancelling
	 * clears the pending request.
	 */
	private void requestWriteSettingsPermission(int reqCode, final int type) {
		pendingPermissionRequest = reqCode;
		pendingRingtoneType = type;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE: {
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.ixlerel.dev529291.app899475"));
					startActivityForResult(intent, 50);
				}
				break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionRequest = -1;
					pendingRingtoneType = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingRingtoneType = -1;
			}
		};
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, listener, cancelListener);
	}

	/**
	 * Records the pending request; without storage permission it shows a rationale dialog or asks
	 * directly, and the answer arrives in onRequestPermissionsResult. With permission already
	 * granted the sound is set at once.
	 */
	private void requestRingtonePermission(int reqCode, int type) {
		pendingPermissionRequest = reqCode;
		pendingRingtoneType = type;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Uses the stored request code, so the permission result maps back to
							// the sound type chosen.
							ActivityCompat.requestPermissions(Audioplayer_1598986638_c82ed38905.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionRequest
									);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionRequest = -1;
							pendingRingtoneType = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingRingtoneType = -1;
					}
				};
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						reqCode
						);
			}

		} else {
			switch (reqCode) {
			case REQUEST_CODE_RINGTONE_WRITE_STORAGE:
				setRingtone(type, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_CODE_NOTIFICATION_WRITE_STORAGE:
				setRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_CODE_ALARM_WRITE_STORAGE:
				setRingtone(type, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}

			// The pending fields are cleared only on the already-granted path; the other paths
			// clear them in the dialog handlers or in onRequestPermissionsResult.
			pendingPermissionRequest = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Request codes double as the sound-type selector in onRequestPermissionsResult and
	 * requestRingtonePermission.
	 */
	private static final int REQUEST_CODE_RINGTONE_WRITE_STORAGE = 1;
	private static final int REQUEST_CODE_NOTIFICATION_WRITE_STORAGE = 2;
	private static final int REQUEST_CODE_ALARM_WRITE_STORAGE = 3;

	private boolean hasTelephony() {
		// A null TelephonyManager is treated as telephony present; only a reported phone type of
		// NONE yields false.
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
			return true;
		return false;
	}

	private static boolean isExternalStorageMounted() {
		return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
	}

	private boolean isCachedFileAvailable(String cacheKey) {
		// True only with the cache service bound, a non-empty key, and a file present at the path
		// the service gives for that key.
		return audioCacheService != null && cacheKey != null && cacheKey.length() > 0
				&& new File(audioCacheService.getFilePath(cacheKey)).exists();
	}

	// Brings the cache states of the playlist's items in line with the cached files and the player.
	final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
		/**
		 * Must be set before execute; doInBackground reads the playlist and both services through
		 * it.
		 */
		Audioplayer_1598986638_c82ed38905 activity;

		/**
		 * Returns true when any cache state changed, which makes onPostExecute redraw the list.
		 */
		@Override
		protected Boolean doInBackground(Object... object) {
			Boolean result = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				final boolean networkAvailable = NetworkUtils.isConnected();
				final boolean cellularData = NetworkUtils.isDownloadAllowed();
				// Without the player service only the cached flags and download states are
				// reconciled; with it the playing states are reconciled too.
				final boolean simpleSync = (activity.audioService == null);
				int count;
				if (simpleSync) {
					count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled())
							break;

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String file = item.url;
							if (activity.audioCacheService.containsItem(file)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(file);
								if (cacheItem.isCached) {
									// A cached item stays marked only while the network is up and
									// its file exists; otherwise the flag is cleared.
									if (!(networkAvailable && activity.isCachedFileAvailable(cacheItem.cacheKey))) {
										activity.audioCacheService.setItemCached(file, false);
										result = true;
									}
								} else {
									// A downloaded item not yet marked is marked cached when the
									// network is up and its file exists; otherwise its status
									// falls back to NONE.
									if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
										if (networkAvailable && activity.isCachedFileAvailable(cacheItem.cacheKey)) {
											activity.audioCacheService.setItemCached(file, true);
										} else {
											activity.audioCacheService.setItemStatus(file, CacheItem.Status.NONE);
										}
										result = true;
									}
								}
							}
						}
					}
				} else {
					AudioItem item;
					AudioItem currentItem;
					// If the service is playing a different list, an empty item stands in as
					// current, so no row here counts as the playing one.
					boolean isPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					if (isPlaylist)
						currentItem = activity.audioService.getCurrentItem();
					else
						currentItem = AudioItem.empty();

					count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled())
							break;

						item = activity.playlist.getItem(i);
						if (item != null) {
							String file = item.url;
							final boolean isCurrentItem = item.isSameAs(currentItem);
							if (activity.audioCacheService.containsItem(file)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(file);
								if (cacheItem.isCached) {
									if (!(networkAvailable && activity.isCachedFileAvailable(cacheItem.cacheKey))) {
										activity.audioCacheService.setItemCached(file, false);
										result = true;
									}
								} else {
									if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
										if (networkAvailable && activity.isCachedFileAvailable(cacheItem.cacheKey)) {
											activity.audioCacheService.setItemCached(file, true);
										} else {
											activity.audioCacheService.setItemStatus(file, CacheItem.Status.NONE);
										}
										result = true;
									}
								}
								CacheItem.Status status = cacheItem.status;
								// Queued remote items that are not live streams start downloading
								// when isDownloadAllowed reports true.
								if (cellularData && status == CacheItem.Status.QUEUED) {
									if (item.isRemote()) {
										if (!item.type.isLiveStream())
											activity.audioCacheService.download(item.url);

									}
								} else {
									// A playing or streaming status left on a row that is not the
									// service's current item is set to STOPPED.
									if ((status == CacheItem.Status.PLAYING
											|| status == CacheItem.Status.STREAMING)) {
										if (!(isPlaylist && isCurrentItem)) {
											activity.audioCacheService.setItemStatus(file, CacheItem.Status.STOPPED);
											result = true;

										}
									}
								}
							}
							// The current item's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, and unchanged when stopped.
							if (isPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming())
										activity.audioCacheService.setItemStatus(file, CacheItem.Status.STREAMING);
									else
										activity.audioCacheService.setItemStatus(file, CacheItem.Status.PLAYING);

									result = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(file, CacheItem.Status.PAUSED);
									result = true;
								}
							}
						}
					}
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Redraws the rows only when the sync changed something and the task was not
			// cancelled.
			if (!isCancelled())
				if (result)
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}

		}

		@Override
		protected void onCancelled() {
			;
		}
	}
	/**
	 * The blinker's next visibility; starts false, so its first run hides the time label.
	 */
	private boolean blinkVisible = false;


}

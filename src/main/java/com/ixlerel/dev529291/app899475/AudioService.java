/*
 * Owns at most one MediaPlayer, made anew for each track in startTrack and released before the
 * next. Through setState it keeps its state, the held playlist's state, the foreground
 * notification and a STATE_CHANGED broadcast in step. A PLAY for a playlist it does not hold is
 * parked in pendingPlaylistId while the manager's PendingIntent loads it. The static hooks then
 * post the loaded playlist to the main thread and find the service through instance. Completion,
 * player errors and failed loads end in startTrack, stop, failPlayback or onLoadFailed.
 */
package com.ixlerel.dev529291.app899475;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer: asset files (relative to the playlist's
 * folder), file paths, remote files and live streams. It is driven by the PLAY, PAUSE, STOP, NEXT
 * and PREVIOUS actions and by its binder, and reports its state, track, now-playing text, seek
 * position and errors as local broadcasts. When a track ends, the playlist's repeat and shuffle
 * modes choose the next one. While playing it runs in the foreground with a notification that
 * opens the player.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** What the service is doing. */
    public enum State {
        /**
         * Preparing lasts from startTrack until onPrepared or a failure; Paused is only entered
         * from Playing.
         */
        Stopped, Preparing, Playing, Paused
    }

    /**
     * onStartCommand acts only on these actions, and it ignores NEXT and PREVIOUS while no
     * playlist is held.
     */
    private static final String ACTION_PLAY = "com.ixlerel.dev529291.app899475.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.ixlerel.dev529291.app899475.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.ixlerel.dev529291.app899475.audio.action.STOP";
    private static final String ACTION_NEXT = "com.ixlerel.dev529291.app899475.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.ixlerel.dev529291.app899475.audio.action.PREVIOUS";

    private static final String EXTRA_TRACK_INDEX = "com.ixlerel.dev529291.app899475.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev529291.app899475.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.ixlerel.dev529291.app899475.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.ixlerel.dev529291.app899475.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.ixlerel.dev529291.app899475.extra.PLAYLIST_LOAD_INTENT";

    /**
     * All of these go out through broadcast, which adds CATEGORY_DEFAULT, so a receiver's filter
     * must list that category to match.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.ixlerel.dev529291.app899475.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.ixlerel.dev529291.app899475.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.ixlerel.dev529291.app899475.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.ixlerel.dev529291.app899475.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.ixlerel.dev529291.app899475.broadcast.ERROR";
    private static final String EXTRA_STATE = "com.ixlerel.dev529291.app899475.extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = "com.ixlerel.dev529291.app899475.extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_POSITION = "com.ixlerel.dev529291.app899475.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.ixlerel.dev529291.app899475.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.ixlerel.dev529291.app899475.extra.ERROR_MESSAGE";

    /**
     * The channel with this id is created in onCreate on API levels from O.
     */
    private static final String CHANNEL_ID = "playback";

    /** The running service, which the playlist managers' hooks hand their playlists to. */
    private static AudioService instance;

    /** Where a newly prepared track starts, when resuming is enabled. */
    public int resumePosition;
    /**
     * When false, onPrepared starts from the beginning, but resumePosition is still kept and
     * updated.
     */
    private boolean resumeEnabled = true;

    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    /**
     * Its state field is kept equal to this service's state by setState.
     */
    private Playlist playlist;
    /**
     * Compared by reference in play and startTrack to decide whether a track resumes.
     */
    private AudioItem currentItem;
    private State state = State.Stopped;
    private String nowPlayingText = "";

    /** A PLAY waiting for its playlist to be loaded: the playlist's id and the track. */
    private String pendingPlaylistId;
    /**
     * Holds the PLAY's TRACK_INDEX, or -1 when it had none, until deliverPlaylist passes it to
     * startTrack.
     */
    private int pendingTrackIndex;
    /**
     * At most one is registered at a time, through setLoadFailureReceiver.
     */
    private LoadFailureReceiver loadFailureReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        // Published so the static playlist hooks can reach the running service.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // NotificationChannel exists only from API level O; low importance keeps the playback
        // notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is handled as an unknown action and does nothing.
        String action = (intent != null ? intent.getAction() : null);
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            // NEXT advances as a manual step, and the playlist's current index is started whatever
            // next returned.
            playlist.next(Playlist.AdvanceType.MANUAL);
            startTrack(playlist.getCurrentIndex());
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            playlist.previous();
            startTrack(playlist.getCurrentIndex());
        }
        // If the process is killed, the service is not recreated until something starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        setLoadFailureReceiver(null);
        // Cleared only if it still points at this service, so tearing down an older instance
        // cannot clear a newer one.
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    /**
     * Plays the intent's TRACK_INDEX (the current track when it has none); a track paused there
     * resumes. A PLAYLIST_ID other than the held playlist's first has the playlist loaded through
     * the intent's PLAYLIST_LOAD_INTENT, and the track starts when a manager hands it over.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A PLAY without PLAYLIST_ID always uses the held playlist; with one, it takes this branch
        // whenever no playlist is held or the ids differ.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            String title = intent.getStringExtra(EXTRA_TITLE);
            // The title shows as the now-playing text while the playlist is still loading.
            if (title != null)
                setNowPlayingText(title);
            // The receiver is registered before the load is requested, so a failure broadcast sent
            // right away is still heard.
            setLoadFailureReceiver(new LoadFailureReceiver(intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX)));
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled PendingIntent is reported the same way as a failed load.
                onLoadFailed();
            }
            // The track starts later, from deliverPlaylist, once a manager hands over a playlist
            // with this id.
            return;
        }
        if (playlist == null)
            return;
        // Example: with no TRACK_INDEX and a current index of -1, track 0 plays; with a current
        // index of 3, track 3 plays.
        if (index < 0)
            index = Math.max(playlist.getCurrentIndex(), 0);
        // Resuming reuses the paused player without preparing it again; every other case,
        // including a paused different track, starts over through startTrack.
        if (state == State.Paused && playlist.getItem(index) == currentItem) {
            playlist.setCurrentIndex(index);
            player.start();
            setState(State.Playing);
        } else {
            startTrack(index);
        }
    }

    private static void deliverPlaylist(final Playlist loaded) {
        // The hooks may be called from any thread, so the handover is posted to the main thread,
        // where the service's callbacks change these fields.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Only a playlist whose id matches the waiting PLAY is taken; when no PLAY is
                // waiting, or a failure has already cleared it, the delivery is ignored.
                if (service != null && service.pendingPlaylistId != null && service.pendingPlaylistId.equals(loaded.id)) {
                    service.pendingPlaylistId = null;
                    service.setLoadFailureReceiver(null);
                    service.setPlaylist(loaded);
                    service.startTrack(service.pendingTrackIndex);
                }
            }
        });
    }

    /** A playlist manager has loaded a playlist; a PLAY waiting for it starts. Any thread. */
    public static void onPlaylistLoaded(Playlist playlist) {
        deliverPlaylist(playlist);
    }

    /** A playlist manager has expanded a playlist; a PLAY waiting for it starts. Any thread. */
    public static void onPlaylistExpanded(Playlist playlist) {
        deliverPlaylist(playlist);
    }

    /** Drops the waiting PLAY when the manager reports that its playlist could not be loaded. */
    private class LoadFailureReceiver extends BroadcastReceiver {
        final IntentFilter filter;

        LoadFailureReceiver(String prefix) {
            // Example: with the prefix x.y. the receiver matches x.y.broadcast.PLAYLIST_NOT_LOADED
            // and x.y.broadcast.ERROR.
            filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            onLoadFailed();
        }
    }

    private void setLoadFailureReceiver(LoadFailureReceiver receiver) {
        // The previous receiver is unregistered first, so replacing or clearing never leaves two
        // registered.
        if (loadFailureReceiver != null)
            broadcastManager.unregisterReceiver(loadFailureReceiver);
        loadFailureReceiver = receiver;
        if (receiver != null)
            broadcastManager.registerReceiver(receiver, receiver.filter);
    }

    private void onLoadFailed() {
        // Clearing the pending id makes any later delivery of that playlist do nothing.
        pendingPlaylistId = null;
        setLoadFailureReceiver(null);
        sendError(getString(R.string.unable_to_load_playlist));
    }

    /** Makes the track at the index current and starts preparing it. */
    private void startTrack(int index) {
        // With no playlist or an invalid index nothing changes, and the current player keeps
        // running.
        if (playlist == null || !playlist.isValidIndex(index))
            return;
        // The old player is released before a new one is made, so only one player holds audio
        // resources.
        releasePlayer();
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // The resume position survives only when the same item object starts again. Example: a
        // stop at 42000 ms stores 42000; a PLAY of that track goes through startTrack, keeps
        // 42000, and onPrepared seeks there.
        if (item != currentItem)
            resumePosition = 0;
        currentItem = item;
        // An item without a title shows its url instead.
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.url);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset urls are relative to the playlist's folder: folder audio and url a.mp3
                // open audio/a.mp3, and an empty or null folder uses the url as it is.
                String path = (playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" + item.url : item.url);
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer has what it needs once setDataSource returns, so the descriptor is
                // closed right away.
                fd.close();
            } else {
                player.setDataSource(item.url);
            }
            // Preparation ends in onPrepared or onError; until then the state is Preparing, which
            // also puts the service in the foreground.
            player.prepareAsync();
            setState(State.Preparing);
        } catch (IOException e) {
            failPlayback();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A zero position starts at the beginning without a seek.
        if (resumeEnabled && resumePosition > 0)
            mp.seekTo(resumePosition);
        mp.start();
        setState(State.Playing);
    }

    /** Plays the next track as the playlist's repeat and shuffle modes choose, or stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Reset first, so the next track, or the same one played again, starts at the beginning.
        resumePosition = 0;
        if (playlist.next(Playlist.AdvanceType.AUTOMATIC))
            startTrack(playlist.getCurrentIndex());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        failPlayback();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void failPlayback() {
        releasePlayer();
        setState(State.Stopped);
        // The message names the track through the now-playing text set in startTrack.
        sendError(getString(R.string.unable_to_play_track, nowPlayingText));
    }

    private void pause() {
        // Ignored unless playing, so a pause during Preparing has no effect and the track still
        // starts once prepared.
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    /** Stops playback; the position reached is kept in resumePosition. */
    private void stop() {
        // The position is saved only from Playing or Paused; a stop during Preparing keeps the
        // previous resumePosition.
        if (isAudioLoaded())
            resumePosition = player.getCurrentPosition();
        releasePlayer();
        setState(State.Stopped);
        // stopSelf ends the started service, but bound clients keep it alive until they unbind.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null)
            playlist.state = newState;
        // Playing and Preparing post a fresh notification each time, so its title follows the
        // now-playing text; Paused keeps it on screen and Stopped removes it.
        if (newState == State.Playing || newState == State.Preparing) {
            startForeground(R.id.audio_playback_notification, buildNotification());
        } else {
            stopForeground(newState == State.Stopped);
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        // The player type is always 0.
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcast(intent);
    }

    private android.app.Notification buildNotification() {
        // A tap opens the playlist's ownerClassName, or Audioplayer_1598986638_c82ed38905 when
        // that is null, with fromNotification set to true.
        Intent open = new Intent().setClassName(this, playlist.ownerClassName != null
                ? playlist.ownerClassName : Audioplayer_1598986638_c82ed38905.class.getName());
        open.putExtra(Audioplayer_1598986638_c82ed38905.fromNotification, true);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
        // each time.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_play_black_24dp)
                .setContentTitle(nowPlayingText)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true)
                .build();
    }

    /**
     * Broadcast on every call, even when the text is unchanged.
     */
    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcast(intent);
    }

    private void sendError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The action getters let bound clients build start intents without copying the action strings.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public void setResumeEnabled(boolean enabled) {
        resumeEnabled = enabled;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Only swaps the reference; the playing track, currentItem and any pending PLAY are untouched.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** True while the current track is read over the network. */
    public boolean isStreaming() {
        // Any http or https url counts, whether it is a live stream or a remote file.
        return currentItem != null && currentItem.isRemote();
    }

    /** True once the current track is prepared, while it plays or is paused. */
    public boolean isAudioLoaded() {
        // Preparing is excluded because the player has no valid position or duration before
        // onPrepared.
        return player != null && (state == State.Playing || state == State.Paused);
    }

    /** The position in milliseconds, -1 when no track is loaded. */
    public int getCurrentPosition() {
        return isAudioLoaded() ? player.getCurrentPosition() : -1;
    }

    /** The duration in milliseconds, -1 when unknown (no track loaded, or a live stream). */
    public int getDuration() {
        return isAudioLoaded() && !currentItem.type.isLiveStream() ? player.getDuration() : -1;
    }

    /**
     * Ignored unless a track is loaded; POSITION_CHANGED is sent only when the seek is made.
     */
    public void seekTo(int position) {
        if (isAudioLoaded()) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the repeat mode reads as OFF, and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.PlayMode getPlayMode() {
        // Without a playlist the play mode reads as SEQUENTIAL.
        return playlist != null ? playlist.playMode : Playlist.PlayMode.SEQUENTIAL;
    }
}

/*
 * Drives AudioService only through `onStartCommand` with action intents, the way a PendingIntent
 * from elsewhere would, and records each STATE_CHANGED state or ERROR message in `heard`, in
 * order. `Host` binds the real service with 10 second tracks and runs every service the app
 * starts, so a PLAY naming a playlist the service lacks first goes through the playlist manager's
 * load intent before playback begins. The first test saves a playlist so that load succeeds; the
 * second saves nothing, so the load fails with an error.
 */
package com.ixlerel.dev529291.app899475;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** AudioService driven by its intents alone, as a PendingIntent from elsewhere drives it. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String PREFIX = "com.ixlerel.dev529291.app899475.";
    /**
     * The file the playlist manager's load intent reads; the first test saves a playlist under
     * this name so the load finds it.
     */
    private static final String FILE = "Audioplayer_1598986638_c82ed38905_playlist.json";
    private Application app;
    private Host host;
    private AudioService service;
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        host = new Host(10000);
        service = host.audioService;
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.STATE_CHANGED");
        filter.addAction(PREFIX + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // States and error messages share one list, so a single assertion checks their combined
        // order.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.hasExtra(PREFIX + "extra.STATE") ? intent.getStringExtra(PREFIX + "extra.STATE")
                        : intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
            }
        }, filter);
    }

    /** A PLAY as the player's context group 11 builds it: for a playlist id, with its load intent. */
    private Intent play(String playlistId, int track) {
        return action("PLAY").putExtra(PREFIX + "extra.TRACK_INDEX", track)
                .putExtra(PREFIX + "extra.PLAYLIST_ID", playlistId)
                .putExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1598986638_c82ed38905_PlaylistManager.getActionPrefix())
                .putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7,
                        Audioplayer_1598986638_c82ed38905_PlaylistManager.createLoadIntent(app, FILE), 0));
    }

    private Intent action(String name) {
        return new Intent(PREFIX + "audio.action." + name).setClass(app, AudioService.class);
    }

    private void send(Intent intent) {
        // Start id is always 1; the tests never check stopSelf ids.
        service.onStartCommand(intent, 0, 1);
        // Delivers the broadcasts the command posted before the test reads `heard`.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aPlayForAnUnknownPlaylistLoadsItThenPauseNextPreviousAndStopDriveIt() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.path = "Audioplayer_1598986638_c82ed38905/playlist_3";
        Playlist saved = expander.fromResources(app, R.array.Audioplayer_1598986638_c82ed38905_track_files,
                R.array.Audioplayer_1598986638_c82ed38905_track_titles, R.array.Audioplayer_1598986638_c82ed38905_track_descriptions,
                R.array.Audioplayer_1598986638_c82ed38905_track_types).build();
        new Playlist.PlaylistLoader(saved).save(app, FILE);

        // Nothing plays yet: the service has only asked for the playlist load, which `host.run`
        // then carries out, and playback starts on track 1, "Tone C".
        send(play(saved.id, 1));
        assertEquals(AudioService.State.Stopped, service.getState());
        host.run();
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Tone C", service.getNowPlayingText());
        // The foreground notification opens the player screen with "fromNotification" set.
        Notification shown = shadowOf(service).getLastForegroundNotification();
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(Audioplayer_1598986638_c82ed38905.class.getName(), opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("fromNotification", false));

        send(action("PAUSE"));
        assertEquals(AudioService.State.Paused, service.getState());
        assertTrue(shadowOf(service).isForegroundStopped());
        // From index 1, NEXT gives "Tone E" at index 2; two PREVIOUS steps then reach "Tone A" at
        // index 0.
        send(action("NEXT"));
        assertEquals("Tone E", service.getCurrentItem().title);
        send(action("PREVIOUS"));
        send(action("PREVIOUS"));
        assertEquals("Tone A", service.getCurrentItem().title);
        // A PLAY with only a track index plays from the playlist the service already holds.
        send(action("PLAY").putExtra(PREFIX + "extra.TRACK_INDEX", 2));
        assertEquals("Tone E", service.getCurrentItem().title);
        send(action("STOP"));
        assertEquals(AudioService.State.Stopped, service.getState());
        // Once stopped, the position reads -1.
        assertEquals(-1, service.getCurrentPosition());
        // Every new track goes Preparing then Playing: the first play, NEXT, two PREVIOUS and the
        // indexed PLAY make five pairs, with one Paused and the final Stopped.
        assertEquals(List.of("Preparing", "Playing", "Paused", "Preparing", "Playing", "Preparing", "Playing",
                "Preparing", "Playing", "Preparing", "Playing", "Stopped"), heard);
    }

    @Test
    public void aPlaylistThatCannotBeLoadedGivesAnError() {
        // No playlist file was saved, so the load fails, only the error message is heard, and the
        // state stays Stopped with no state broadcast.
        send(play("Audioplayer_1598986638_c82ed38905/playlist_3", 0));
        host.run();
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(List.of("Unable to load the playlist."), heard);
    }
}

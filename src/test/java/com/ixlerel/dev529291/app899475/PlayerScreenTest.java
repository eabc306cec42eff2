/*
 * Tests the player screen from launch through the real AudioService that `Host` binds, so taps,
 * menu choices and seek bar moves on the screen become playback changes the tests read back from
 * the service. `create` builds the activity from a launcher intent with optional extras and saved
 * state; `show` finishes the lifecycle and runs the services that started; each interaction helper
 * calls `host.run` afterwards. `idle` advances the main looper's clock, which drives track
 * endings, time labels and the paused blink. Modes are read from a SharedPreferences file named
 * after the screen.
 */
package com.ixlerel.dev529291.app899475;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The player screen started from the launcher, playing through the real AudioService. */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    private Application app;
    private Host host;
    private AudioService service;
    private ActivityController<Audioplayer_1598986638_c82ed38905> controller;
    private Audioplayer_1598986638_c82ed38905 player;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every track lasts 10 seconds, which the time labels and track-end checks rely on.
        host = new Host(10000);
        service = host.audioService;
    }

    /**
     * Extras are merged into the launcher intent, and `state` is passed as the saved instance
     * state, so a test can recreate the screen mid-load.
     */
    private void create(Intent extras, Bundle state) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, Audioplayer_1598986638_c82ed38905.class).putExtras(extras);
        controller = Robolectric.buildActivity(Audioplayer_1598986638_c82ed38905.class, launcher).create(state);
        player = controller.get();
    }

    private void start(Intent extras) {
        create(extras, null);
        show();
    }

    private void show() {
        controller.start().postCreate(null).resume().visible();
        // Runs the services started during creation, binding and playlist loading, before the test
        // looks at the screen.
        host.run();
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by this much, running every callback due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    private RecyclerView list() {
        return player.findViewById(R.id.recycler);
    }

    private void tapRow(int position) {
        // Child index equals list position only while the list is scrolled to the top, as it is in
        // these tests.
        list().getChildAt(position).performClick();
        host.run();
    }

    private void click(int id) {
        player.findViewById(id).performClick();
        host.run();
    }

    private void menu(int id) {
        shadowOf(player).clickMenuItem(id);
        host.run();
    }

    private MenuItem menuItem(int id) {
        return ((Toolbar) player.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private SharedPreferences modes() {
        // The file the screen keeps its repeat and shuffle modes in.
        return app.getSharedPreferences("com.ixlerel.dev529291.app899475.AudioActivity", Context.MODE_PRIVATE);
    }

    @Test
    public void opensWithTitleTracksNoTrackAndZeroTimes() {
        start(new Intent());
        assertEquals("Audio Player", ((Toolbar) player.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(3, list().getChildCount());
        assertEquals("Tone C", ((TextView) list().getChildAt(1).findViewById(R.id.title)).getText().toString());
        assertEquals("A short tone in C.", ((TextView) list().getChildAt(1).findViewById(R.id.description)).getText().toString());
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        // A list built from plain arrays is not expandable, so it gets no refresh item.
        assertNull(menuItem(R.id.refresh));
    }

    @Test
    public void anExpandablePlaylistComesFromItsManagerAndRefreshExpandsItAgain() {
        // the shipped arrays hold no .m3u/.pls entry: an expandable list's screen is recreated while its manager loads
        app.getSharedPreferences("com.ixlerel.dev529291.app899475.Audioplayer_1598986638_c82ed38905.PlaylistManager", 0)
                .edit().putString("STATUS", "LOADING").commit();
        Bundle state = new Bundle();
        state.putBoolean("NeedRefreshAction", true);
        state.putBoolean("PlaylistIsExpandable", true);
        create(new Intent(), state);
        show();
        assertEquals(0, list().getChildCount());
        // that load finds nothing saved, so the screen has the manager expand the arrays and save the list
        Intent load = Audioplayer_1598986638_c82ed38905_PlaylistManager.createLoadIntent(app, "Audioplayer_1598986638_c82ed38905_playlist.json");
        app.startService(load);
        host.run();
        assertTrue(app.getFileStreamPath("Audioplayer_1598986638_c82ed38905_playlist.json").exists());
        // The service is handed the very playlist object the manager now holds, not a copy.
        assertSame(Audioplayer_1598986638_c82ed38905_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
        assertEquals(3, list().getChildCount());

        // until the manager has expanded the list, the spinner turns
        shadowOf(player).clickMenuItem(R.id.refresh);
        ShadowLooper.idleMainLooper();
        assertTrue(menuItem(R.id.refresh).isActionViewExpanded());
        host.run();
        assertFalse(menuItem(R.id.refresh).isActionViewExpanded());

        // a later load finds the saved list, and the screen and the service play from it
        app.startService(load);
        host.run();
        assertSame(Audioplayer_1598986638_c82ed38905_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
        tapRow(1);
        assertEquals(AudioService.State.Playing, service.getState());
    }

    @Test
    public void tappingARowPlaysItPauseBlinksStopResetsAndTheSeekBarSeeks() {
        start(new Intent());
        tapRow(1);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Tone C", text(R.id.track_title));
        // 10000 ms reads as "0:10"; after 2100 ms the label shows "0:02", whole seconds only.
        assertEquals("0:10", text(R.id.time_total));
        assertEquals(View.GONE, player.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, player.findViewById(R.id.pause).getVisibility());
        assertTrue(list().getChildAt(1).isActivated());
        idle(2100);
        assertEquals("0:02", text(R.id.time_current));

        SeekBar seekBar = player.findViewById(R.id.seekbar);
        assertEquals(10000, seekBar.getMax());
        // Moved as if by the user, with `fromUser` true, to 5000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        host.run();
        assertEquals(5000, service.getCurrentPosition());
        assertEquals("0:05", text(R.id.time_current));

        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals(View.VISIBLE, player.findViewById(R.id.play).getVisibility());
        View time = player.findViewById(R.id.time_current);
        // While paused, the current-time label blinks, so its visibility differs 500 ms later.
        int shown = time.getVisibility();
        idle(500);
        assertNotEquals(shown, time.getVisibility());

        click(R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
        // Play resumes from the 5 second seek point.
        assertEquals(5, service.getCurrentPosition() / 1000);

        menu(R.id.stop);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("0:00", text(R.id.time_current));
        // Stop resets the label to "0:00" and ends the blink with the label visible.
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals(View.VISIBLE, player.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void prevAndNextMovePlaybackOrOnlyTheSelectionWhileAnotherListPlays() {
        start(new Intent());
        tapRow(0);
        // From "Tone A", next gives "Tone C"; two prev steps then go C to A and wrap round to
        // "Tone E".
        click(R.id.next);
        assertEquals("Tone C", text(R.id.track_title));
        assertEquals("Tone C", service.getCurrentItem().title);
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Tone E", service.getCurrentItem().title);
        assertEquals(AudioService.State.Playing, service.getState());

        Playlist other = new Playlist.PlaylistExpander("other", "Other")
                .addTracks(new String[] {"x.wav"}, new String[] {"X"}, new String[] {""}, new String[] {"audio"}).build();
        // The service now plays another list, so next only moves the screen's selection, wrapping
        // from row 2 to row 0, and the service's current item stays "Tone E".
        service.setPlaylist(other);
        click(R.id.next);
        assertTrue(list().getChildAt(0).isActivated());
        assertEquals("Tone E", service.getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatCycleWithToastsAreCheckedInTheMenuStoredAndApplied() {
        start(new Intent());
        // Each tap cycles the repeat mode, toasting it, storing it under REPEAT_MODE and applying
        // it to the service: OFF to ONE_TRACK to all tracks and back to OFF.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", modes().getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        // The menu's checked states are set only when it is rebuilt, so it is invalidated and
        // rebuilt before checking.
        player.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        assertTrue(menuItem(R.id.repeat_mode_all).isChecked());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.PlayMode.SHUFFLE, service.getPlayMode());
        player.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        assertTrue(menuItem(R.id.shuffle_mode_on).isChecked());
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));
        menu(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", modes().getString("REPEAT_MODE", null));
    }

    @Test
    public void theStoredModesGovernWhatPlaysWhenATrackEnds() {
        // Stored before launch, so the screen applies it to the service on start.
        modes().edit().putString("REPEAT_MODE", "ONE_TRACK").commit();
        start(new Intent());
        tapRow(2);
        // 10100 ms passes the end of the 10 second "Tone E"; with ONE_TRACK the same track plays
        // again.
        idle(10100);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Tone E", service.getCurrentItem().title);

        click(R.id.indicator_repeat); // all tracks: the end of the last goes round
        idle(10000);
        assertEquals("Tone A", service.getCurrentItem().title);

        click(R.id.indicator_repeat); // off: the end of the last stops
        tapRow(2);
        idle(10000);
        assertEquals(AudioService.State.Stopped, service.getState());

        // With shuffle on, the current track is moved first, so the track that follows the end of
        // "Tone E" is a different one.
        click(R.id.indicator_shuffle); // the current track comes first in the new order
        tapRow(2);
        idle(10000);
        assertEquals(AudioService.State.Playing, service.getState());
        assertNotEquals("Tone E", service.getCurrentItem().title);
    }

    @Test
    public void shareSendsWhatPlaysAndTheContextMenuSharesItsRow() {
        start(new Intent());
        tapRow(1);
        menu(R.id.share);
        Intent sent = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("I'm listening to Tone C", sent.getStringExtra(Intent.EXTRA_TEXT));

        list().getChildAt(2).performLongClick();
        ShadowLooper.idleMainLooper();
        AlertDialog contextMenu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = contextMenu.getListView().getAdapter();
        // Share is the last item of the row's context menu.
        int share = items.getCount() - 1;
        assertEquals("Share", items.getItem(share).toString());
        shadowOf(contextMenu).clickOnItem(share);
        assertEquals("I'm listening to Tone E", shadowOf(player).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theListPositionIsStoredOnPauseAndRestored() {
        start(new Intent());
        int rowHeight = list().getChildAt(0).getHeight();
        // A one-row-high list makes scrolling to position 2 put row 2 first on screen.
        shrinkList(rowHeight);
        list().scrollToPosition(2);
        ShadowLooper.idleMainLooper();
        controller.pause();
        // Pausing stores the first visible position under "listIndex".
        assertEquals(2, player.getPreferences(Context.MODE_PRIVATE).getInt("listIndex", -1));

        // A new screen with the same shrunken list scrolls back to the stored position.
        create(new Intent(), null);
        shrinkList(rowHeight);
        show();
        assertEquals(2, ((LinearLayoutManager) list().getLayoutManager()).findFirstVisibleItemPosition());

        menu(R.id.goto_current_track);
        // Nothing has played, so going to the current track only toasts.
        assertEquals("No current track.", ShadowToast.getTextOfLatestToast());
    }

    private void shrinkList(int height) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) list().getLayoutParams();
        // Zero weight lets the fixed height apply instead of the list filling the layout's spare
        // space.
        params.weight = 0;
        params.height = height;
        list().setLayoutParams(params);
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrackOnceBound() {
        // The track plays once the screen has bound to the service, which happens during `show`.
        start(new Intent().putExtra("AutoPlayTrack", 2));
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Tone E", text(R.id.track_title));
    }

    @Test
    public void aPlaybackErrorIsShownInTheTitle() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(10000, 0);
            // Every source fails 100 ms into playback, so `idle(200)` passes the failure.
            info.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return info;
        });
        start(new Intent());
        tapRow(1);
        idle(200);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("Unable to play Tone C", text(R.id.track_title));
    }
}

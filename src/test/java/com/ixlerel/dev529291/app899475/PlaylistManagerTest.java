/*
 * Drives the playlist manager services the way the player does, by calling each one's
 * onHandleIntent directly with EXPAND, SAVE, LOAD and CANCEL intents and recording every broadcast
 * they send through LocalBroadcastManager in arrival order. A local HTTP server on a free port
 * serves an M3U list, a PLS list and a response that blocks until the test releases it, so that
 * expanding remote lists and cancelling a running download can be observed. ListManager swaps the
 * resource arrays for ones a test sets, while other tests use the shipped arrays. Each manager
 * keeps its current playlist in static state, so tests seed it before handling an intent and read
 * it back afterwards.
 */
package com.ixlerel.dev529291.app899475;

import static org.junit.Assert.*;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The playlist managers driven through their own intents, as the player sends them. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PlaylistManagerTest {
    /**
     * Actions are formed as PREFIX plus "action.NAME" and broadcasts as PREFIX plus
     * "broadcast.NAME"; last() only accepts broadcasts under this prefix.
     */
    private static final String PREFIX = Audioplayer_1598986638_c82ed38905_PlaylistManager.getActionPrefix();
    /**
     * All the managers share this one extra-key prefix, so the same intents and extras work with
     * all four manager classes.
     */
    private static final String X = "com.ixlerel.dev529291.app899475.PlaylistManager.extra.";
    /**
     * Saved to and loaded from the app's private files, where getFileStreamPath finds it.
     */
    private static final String FILE = "Audioplayer_1598986638_c82ed38905_playlist.json";
    /** The ids of ListManager's arrays and of the shipped track arrays. */
    private static final int[] LIST = {1, 2, 3, 4}, TRACKS = {R.array.Audioplayer_1598986638_c82ed38905_track_files,
            R.array.Audioplayer_1598986638_c82ed38905_track_titles, R.array.Audioplayer_1598986638_c82ed38905_track_descriptions,
            R.array.Audioplayer_1598986638_c82ed38905_track_types};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds every broadcast in arrival order across all the intents a test sends; actions() and
     * last() read from it.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * The server counts this down when the slow list is requested, which tells the test that the
     * expand is blocked mid-download.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Holds back the slow response until it is counted down, for at most ten seconds; tearDown
     * counts it down so a blocked server thread never outlives a test.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private HttpServer server;
    private String base;

    /** The manager, reading its track arrays from {@link #arrays} (ids 1 to 4), whose list URLs name the test's server. */
    public static class ListManager extends Audioplayer_1598986638_c82ed38905_PlaylistManager {
        static String[][] arrays;

        @Override
        public Resources getResources() {
            Resources res = super.getResources();
            // The new Resources shares the real assets, display metrics and configuration, so
            // every lookup other than string arrays answers as before.
            return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    return arrays[id - 1];
                }
            };
        }
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The first entry has length -1 and an absolute URL and is expected as a live stream. The
        // second is relative and resolves against the list's URL: base + "/list.m3u" gives base +
        // "/music/song.mp3".
        serve("/list.m3u", "#EXTM3U\n#EXTINF:-1,Live radio\nhttp://127.0.0.1/live\n\n#EXTINF:120,Song\nmusic/song.mp3\n");
        // File2 comes before File1, so the test shows that entries are taken in index order, a
        // then b. Only entry 1 has a title and a -1 length, so b keeps the list's own title
        // "Radios" and is not live.
        serve("/radio.pls", "[playlist]\nFile2=http://127.0.0.1/b\nFile1=http://127.0.0.1/a\nTitle1=Radio A\nLength1=-1\nNumberOfEntries=2\n");
        // Signals the request and then blocks until release is counted down, which lets a test act
        // while the manager waits on the download.
        server.createContext("/slow.m3u", exchange -> {
            requested.countDown();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            respond(exchange, "slow.mp3\n");
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // One receiver listens for all five broadcast kinds from all four managers; the fourth
        // class gives its prefix through getPrefix rather than getActionPrefix.
        IntentFilter filter = new IntentFilter();
        for (String prefix : new String[] {PREFIX, Audioplayer_1598986118_0787dfdb78_PlaylistManager.getActionPrefix(),
                Audioplayer_1598986410_e022558f82_PlaylistManager.getActionPrefix(), Audioplayer_1598986921_efdf5f9140_PlaylistManager.getPrefix()})
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
                filter.addAction(prefix + "broadcast." + name);
        // An intent matches a filter only if the filter holds every category the intent carries,
        // so DEFAULT is added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Releases any blocked slow response before stopping the server, so a handler thread is
        // not left waiting up to ten seconds.
        release.countDown();
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void expandReadsTheArraysExpandsListsAndSaves() throws Exception {
        // A plain track, an M3U list and a PLS list; the two "playlist" rows are expanded into
        // their entries, and each entry takes its list's description.
        ListManager.arrays = new String[][] {{"tone_a.wav", base + "/list.m3u", base + "/radio.pls"},
                {"Tone A", "Mix", "Radios"}, {"a", "m", "r"}, {"audio", "playlist", "playlist"}};
        // The manager expands into this seeded list, so the result keeps the id and folder
        // "player".
        Audioplayer_1598986638_c82ed38905_PlaylistManager.setCurrentPlaylist(seed());
        IntentService manager = Robolectric.buildIntentService(ListManager.class).create().get();

        // Saving after expanding gives two broadcasts, EXPANDED then SAVED, and writes FILE.
        handle(manager, expandIntent(PREFIX, LIST, true));

        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions());
        assertEquals("player", received.get(0).getStringExtra(X + "PLAYLIST_ID"));
        Playlist p = Audioplayer_1598986638_c82ed38905_PlaylistManager.getCurrentPlaylist();
        assertEquals("player", p.id);
        assertEquals("player", p.folder);
        // One plain track plus two entries from each list gives 1 + 2 + 2 = 5.
        assertEquals(5, p.size());
        assertTrack(p.getItem(0), "tone_a.wav", "Tone A", "a", false);
        assertTrack(p.getItem(1), "http://127.0.0.1/live", "Live radio", "m", true);
        assertTrack(p.getItem(2), base + "/music/song.mp3", "Song", "m", false);
        assertTrack(p.getItem(3), "http://127.0.0.1/a", "Radio A", "r", true);
        assertTrack(p.getItem(4), "http://127.0.0.1/b", "Radios", "r", false);
        assertTrue(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void loadGivesFreshNotFoundAndStale() throws Exception {
        // Built from the shipped track arrays; the assertions below expect three tracks.
        Playlist saved = new Playlist.PlaylistExpander("id3", "Three").fromResources(app, TRACKS[0], TRACKS[1], TRACKS[2], TRACKS[3]).build();
        // Repeat mode, play mode, current index, shuffled order, author and continuous are all set
        // here, so the round trip through the file can be checked field by field.
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.playMode = Playlist.PlayMode.SHUFFLE;
        saved.setCurrentIndex(2);
        saved.shuffle();
        saved.author = "Ann";
        saved.continuous = true;
        Audioplayer_1598986638_c82ed38905_PlaylistManager.setCurrentPlaylist(saved);
        IntentService manager = Robolectric.buildIntentService(Audioplayer_1598986638_c82ed38905_PlaylistManager.class).create().get();
        // SAVE writes the current playlist to FILE.
        handle(manager, new Intent(PREFIX + "action.SAVE").putExtra(X + "FILENAME", FILE));
        // Cleared so that the list seen after LOAD can only have come from the file.
        Audioplayer_1598986638_c82ed38905_PlaylistManager.setCurrentPlaylist(null);

        handle(manager, loadIntent(FILE));
        Playlist p = Audioplayer_1598986638_c82ed38905_PlaylistManager.getCurrentPlaylist();
        assertEquals(List.of("PLAYLIST_SAVED", "PLAYLIST_LOADED"), actions());
        assertEquals(3, p.size());
        for (int i = 0; i < 3; i++)
            assertTrue(p.getItem(i).isSameAs(saved.getItem(i)));
        assertEquals("A short tone in C.", p.getItem(1).description);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, p.repeatMode);
        assertEquals(Playlist.PlayMode.SHUFFLE, p.playMode);
        assertEquals(2, p.getCurrentIndex());
        // The shuffled order survives the save and load, not just the current index.
        assertTrue(p.sharesOrderWith(saved));
        assertEquals("Ann", p.author);
        assertTrue(p.isSameAs(saved) && p.continuous);

        // A missing file gives PLAYLIST_NOT_LOADED with status NOT_FOUND rather than an ERROR
        // broadcast.
        handle(manager, loadIntent("missing.json"));
        assertEquals("NOT_FOUND", last("PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));

        File file = app.getFileStreamPath(FILE);
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // 25 hours is 90,000,000 ms, past the 86,400,000 ms maximum age that loadIntent sets, so
        // this timestamp makes the file stale.
        long dayAndHourAgo = System.currentTimeMillis() - 25 * 3600 * 1000L;
        // Replaces everything before the first newline with a header holding the old timestamp and
        // keeps the rest, so only the file's age changes.
        Files.write(file.toPath(), ("{\"timestamp\":" + dayAndHourAgo + "}" + text.substring(text.indexOf('\n'))).getBytes(StandardCharsets.UTF_8));
        handle(manager, loadIntent(FILE));
        assertEquals("STALE", last("PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
    }

    @Test
    public void failuresGiveErrorBroadcasts() throws Exception {
        // With no current playlist, SAVE has nothing to write and reports ERROR_SAVING.
        Audioplayer_1598986638_c82ed38905_PlaylistManager.setCurrentPlaylist(null);
        IntentService manager = Robolectric.buildIntentService(ListManager.class).create().get();
        handle(manager, new Intent(PREFIX + "action.SAVE").putExtra(X + "FILENAME", FILE));
        assertEquals("ERROR_SAVING", last("ERROR").getStringExtra(X + "STATUS"));

        // No server context serves /none.m3u, so fetching the only list fails and the expand
        // reports ERROR_EXPANDING.
        ListManager.arrays = new String[][] {{base + "/none.m3u"}, {"None"}, {""}, {"playlist"}};
        Audioplayer_1598986638_c82ed38905_PlaylistManager.setCurrentPlaylist(seed());
        handle(manager, expandIntent(PREFIX, LIST, false));
        assertEquals("ERROR_EXPANDING", last("ERROR").getStringExtra(X + "STATUS"));
        // Only the two ERROR broadcasts are sent; neither failure is followed by EXPANDED or
        // SAVED.
        assertEquals(List.of("ERROR", "ERROR"), actions());
    }

    @Test
    public void cancelStopsARunningExpandAndLoad_statusSeenFromOtherContexts() throws Exception {
        // The only row is the slow list, so the expand stays in progress until release is counted
        // down.
        ListManager.arrays = new String[][] {{base + "/slow.m3u"}, {"Slow"}, {""}, {"playlist"}};
        Audioplayer_1598986638_c82ed38905_PlaylistManager.setCurrentPlaylist(seed());
        IntentService manager = Robolectric.buildIntentService(ListManager.class).create().get();
        // Runs the expand on its own thread, which leaves the test thread free to query status and
        // send CANCEL while the download blocks.
        Thread worker = new Thread(() -> handle(manager, expandIntent(PREFIX, LIST, true)));
        worker.start();
        // Waits until the server has the request, so the manager is sure to be mid-expand.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        // The status is asked through the application context rather than the manager instance;
        // with SAVE_AFTER_EXPANDING set, the test expects loading and saving to read as running
        // too.
        assertTrue(Audioplayer_1598986638_c82ed38905_PlaylistManager.isExpanding(app));
        assertTrue(Audioplayer_1598986638_c82ed38905_PlaylistManager.isLoading(app));
        assertTrue(Audioplayer_1598986638_c82ed38905_PlaylistManager.isSaving(app));

        // CANCEL goes in through onStartCommand while the worker is still blocked, and the test
        // expects it to stop the running expand.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        // Lets the download finish, so the worker returns and the manager can act on the cancel.
        release.countDown();
        worker.join(10000);
        // Broadcasts sent from the worker reach the receiver only when the main looper runs, which
        // handle() leaves to the test thread.
        ShadowLooper.idleMainLooper();
        assertEquals("CANCELLED_EXPANDING", last("ERROR").getStringExtra(X + "STATUS"));
        assertFalse(Audioplayer_1598986638_c82ed38905_PlaylistManager.isExpanding(app));
        // The cancelled expand never reaches its save, so FILE is not written.
        assertFalse(app.getFileStreamPath(FILE).exists());

        // The test expects the LOAD that follows to be reported as cancelled as well, with the
        // loading status cleared afterwards.
        handle(manager, loadIntent(FILE));
        assertEquals("CANCELLED_LOADING", last("ERROR").getStringExtra(X + "STATUS"));
        assertFalse(Audioplayer_1598986638_c82ed38905_PlaylistManager.isLoading(app));
    }

    @Test
    public void theOtherManagersExpandSaveAndLoad() {
        // Each manager class holds its own current playlist, so each one is seeded separately.
        Audioplayer_1598986118_0787dfdb78_PlaylistManager.setCurrentPlaylist(seed());
        Audioplayer_1598986410_e022558f82_PlaylistManager.setCurrentPlaylist(seed());
        Audioplayer_1598986921_efdf5f9140_PlaylistManager.setCurrentPlaylist(seed());
        Object[][] managers = {
                {Audioplayer_1598986118_0787dfdb78_PlaylistManager.class, Audioplayer_1598986118_0787dfdb78_PlaylistManager.getActionPrefix()},
                {Audioplayer_1598986410_e022558f82_PlaylistManager.class, Audioplayer_1598986410_e022558f82_PlaylistManager.getActionPrefix()},
                {Audioplayer_1598986921_efdf5f9140_PlaylistManager.class, Audioplayer_1598986921_efdf5f9140_PlaylistManager.getPrefix()}};
        for (Object[] m : managers) {
            IntentService manager = Robolectric.buildIntentService(((Class<?>) m[0]).asSubclass(IntentService.class)).create().get();
            // Each manager expands the shipped arrays, saves FILE and then loads it back; FILE is
            // shared, so each manager rewrites it in turn.
            handle(manager, expandIntent((String) m[1], TRACKS, true));
            handle(manager, new Intent(m[1] + "action.LOAD").putExtra(X + "FILENAME", FILE));
            // Each LOAD must be answered under that manager's own prefix.
            assertEquals(m[1] + "broadcast.PLAYLIST_LOADED", received.get(received.size() - 1).getAction());
        }
        // Each manager adds three broadcasts, so entries 6 to 8 belong to the third manager, whose
        // list then holds the three shipped tracks.
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), actions().subList(6, 9));
        assertEquals(3, Audioplayer_1598986921_efdf5f9140_PlaylistManager.getCurrentPlaylist().size());
    }

    /** A PLAY that waits for the list, here with the EXPAND as its load intent, gets the expanded list from each manager. */
    @Test
    public void aPlayWaitingForTheListStartsOnTheExpandedTracks() {
        Object[][] managers = {
                {Audioplayer_1598986638_c82ed38905_PlaylistManager.class, PREFIX},
                {Audioplayer_1598986118_0787dfdb78_PlaylistManager.class, Audioplayer_1598986118_0787dfdb78_PlaylistManager.getActionPrefix()},
                {Audioplayer_1598986410_e022558f82_PlaylistManager.class, Audioplayer_1598986410_e022558f82_PlaylistManager.getActionPrefix()},
                {Audioplayer_1598986921_efdf5f9140_PlaylistManager.class, Audioplayer_1598986921_efdf5f9140_PlaylistManager.getPrefix()}};
        for (Object[] m : managers) {
            Class<?> type = (Class<?>) m[0];
            // The class is only known at run time, so setCurrentPlaylist is reached by reflection.
            ReflectionHelpers.callStaticMethod(type, "setCurrentPlaylist", ClassParameter.from(Playlist.class, seed()));
            Host host = new Host(1000);
            // The EXPAND is addressed to the manager class and wrapped in a PendingIntent, which
            // the audio service receives as the load intent for the list it waits on.
            Intent expand = expandIntent((String) m[1], TRACKS, false).setClass(app, type);
            // PLAY names track 1 of list "player" and the manager prefix. The seeded list is
            // empty, so track 1 exists only once the expand has run.
            host.audioService.onStartCommand(new Intent("com.ixlerel.dev529291.app899475.audio.action.PLAY")
                    .putExtra("com.ixlerel.dev529291.app899475.extra.TRACK_INDEX", 1)
                    .putExtra("com.ixlerel.dev529291.app899475.extra.PLAYLIST_ID", "player")
                    .putExtra("com.ixlerel.dev529291.app899475.extra.PLAYLIST_MANAGER_PREFIX", (String) m[1])
                    .putExtra("com.ixlerel.dev529291.app899475.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, expand, 0)), 0, 1);
            host.run();
            // The class name labels the assertion, so a failure shows which manager fell short;
            // track 1 of the shipped arrays is expected to read "Tone C".
            assertEquals(type.getSimpleName(), "Tone C", host.audioService.getNowPlayingText());
        }
    }

    // -------------------------------------------------------------------------

    /** The list the player hands the manager before EXPAND. */
    private Playlist seed() {
        // An expander given only a path produces an empty list, and the tests expect both its id
        // and its folder to read "player".
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.path = "player";
        return expander.build();
    }

    /** EXPAND of the four arrays (files, titles, descriptions, types), saving to FILE when asked. */
    private static Intent expandIntent(String prefix, int[] arrays, boolean save) {
        // Every manager gets the same extra keys; SAVE_AFTER_EXPANDING decides whether a
        // PLAYLIST_SAVED follows the PLAYLIST_EXPANDED.
        return new Intent(prefix + "action.EXPAND").putExtra(X + "FILES_RES_ID", arrays[0]).putExtra(X + "TITLES_RES_ID", arrays[1])
                .putExtra(X + "DESCRIPTIONS_RES_ID", arrays[2]).putExtra(X + "TRACK_TYPES_RES_ID", arrays[3])
                .putExtra(X + "FILENAME", FILE).putExtra(X + "SAVE_AFTER_EXPANDING", save);
    }

    private static Intent loadIntent(String filename) {
        // The maximum age is 24 hours, or 86,400,000 ms; older files load as STALE.
        return new Intent(PREFIX + "action.LOAD").putExtra(X + "FILENAME", filename)
                .putExtra(X + "MAX_AGE_MILLISECS", 24 * 3600 * 1000L);
    }

    private static void handle(IntentService manager, Intent intent) {
        // onHandleIntent is protected, so it is called by reflection, and it runs synchronously on
        // the calling thread.
        ReflectionHelpers.callInstanceMethod(manager, "onHandleIntent", ClassParameter.from(Intent.class, intent));
        // Pending broadcasts are delivered only when called on the main thread; a worker thread
        // leaves that to the test thread.
        if (Thread.currentThread() == Looper.getMainLooper().getThread())
            ShadowLooper.idleMainLooper();
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received)
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        return actions;
    }

    private Intent last(String broadcast) {
        Intent intent = received.get(received.size() - 1);
        // Fails unless the latest broadcast is the named one and comes from the main manager's
        // prefix.
        assertEquals(PREFIX + "broadcast." + broadcast, intent.getAction());
        return intent;
    }

    private static void assertTrack(AudioItem item, String url, String title, String description, boolean live) {
        assertEquals(url, item.url);
        assertEquals(title, item.title);
        assertEquals(description, item.description);
        // Whether the item is live is read through its type.
        assertEquals(live, item.type.isLiveStream());
    }

    private void serve(String path, String body) {
        server.createContext(path, exchange -> respond(exchange, body));
    }

    private static void respond(com.sun.net.httpserver.HttpExchange exchange, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The exact body length is declared, and closing the body stream ends the exchange.
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

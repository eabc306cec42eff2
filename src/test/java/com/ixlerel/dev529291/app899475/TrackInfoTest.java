/*
 * Exercises the player's track info item against a local HttpServer that serves a status page at
 * /7.html. setUp starts the server on a free port and builds a four-item playlist whose positions
 * 0 to 3 are a stream, an asset, a remote file and a missing asset. It then starts the player
 * through Host. select raises the context item for a position and returns the latest dialog.
 * waitFor and infoAfter pump the main looper until the background fetch has delivered its result.
 * The tests steer the server through the page, code and gate fields, and count requests in
 * fetches.
 */
package com.ixlerel.dev529291.app899475;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** The player's "Track info" context item: stream status pages, file metadata, cancelling. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final String NL = System.lineSeparator();
    private HttpServer server;
    /**
     * page and code are set on the test thread and read on the server's thread, which is why they
     * are volatile.
     */
    private volatile String page;
    private volatile int code = 200;
    private final AtomicInteger fetches = new AtomicInteger();
    /**
     * A count of zero makes await return at once. A test sets a count of one to hold the response.
     */
    private volatile CountDownLatch gate = new CountDownLatch(0);
    private String host;
    private ActivityController<Audioplayer_1598986638_c82ed38905> controller;
    private Audioplayer_1598986638_c82ed38905 player;

    @Before
    public void setUp() throws Exception {
        // Port 0 asks for any free port, and backlog 0 leaves the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            fetches.incrementAndGet();
            try {
                // The wait is capped at five seconds, so a gate that is never opened only delays
                // the response.
                gate.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = page.getBytes("UTF-8");
            // A length of -1 tells HttpExchange there is no body, which is how an empty page is
            // sent.
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        host = "http://127.0.0.1:" + server.getAddress().getPort();
        Playlist playlist = new Playlist("t", "Test", Arrays.asList(
                new AudioItem(host + "/stream", "Radio", "A radio.", AudioItem.Type.STREAM),
                new AudioItem("tone_a.wav", "Tone A", "An asset.", AudioItem.Type.AUDIO),
                new AudioItem(host + "/song.mp3", "Song", "A remote file.", AudioItem.Type.AUDIO),
                new AudioItem("missing.wav", "Missing", "No such asset.", AudioItem.Type.AUDIO)));
        playlist.folder = "Audioplayer_1598986638_c82ed38905/playlist_3";
        controller = new Host(1000).startPlayer(playlist);
        player = controller.get();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test: its receivers are unregistered and its queue run
        controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        server.stop(0);
    }

    /**
     * The item's id is the playlist position and its group is 6. The player must handle it and
     * return true, and the dialog it opens, the progress dialog, becomes the latest one.
     */
    private Dialog select(int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        assertTrue(player.onContextItemSelected(item));
        return ShadowDialog.getLatestDialog();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to five seconds. Each pass runs the main looper so that results
        // posted from background threads are delivered, and the final assert fails on timeout.
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Waits until the progress dialog is gone and returns the info dialog that follows it. */
    private Dialog infoAfter(Dialog progress) throws InterruptedException {
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // This waits for a different latest dialog, not for the progress dialog to be dismissed.
        waitFor(() -> ShadowDialog.getLatestDialog() != progress);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        return info;
    }

    /** Robolectric prepares only a newly created dialog, so the info dialog is removed too. */
    private void close(Dialog info) {
        info.dismiss();
        player.removeDialog(2);
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A null return lets the tests use assertNull for any field the dialog hides.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void aLiveStreamShowsTheSongTitleAndTheServersStatus() throws Exception {
        // The fields read as listeners 12, status 1 for online, peak 40, max 500, unique 9 and
        // bitrate 128. Everything after the sixth comma is the song, so "Artist - Song, Live"
        // keeps its comma. The HTML tags do not reach the text.
        page = "<html><body>12,1,40,500,9,128,Artist - Song, Live</body></html>";
        Dialog info = infoAfter(select(0));
        assertEquals("Radio" + NL + NL + "Artist - Song, Live", text(info, R.id.title_text));
        assertEquals(String.join(NL, "Status: online", "Listeners: 12 (9 unique)", "Peak listeners: 40",
                "Max listeners: 500", "Bitrate: 128 kbps"), text(info, R.id.shoutcast_text));
        assertEquals("A radio.", text(info, R.id.description_text));
        assertNull(text(info, R.id.artist_text));
    }

    @Test
    public void aFailedOrEmptyStatusShowsTheItemAndIsNotFetchedAgain() throws Exception {
        code = 404;
        page = "";
        Dialog info = infoAfter(select(0));
        assertEquals("Radio", text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));
        assertEquals("A radio.", text(info, R.id.description_text));
        close(info);

        code = 200;
        page = "12,1,40,500,9,128,Artist - Song";
        select(0);
        ShadowLooper.idleMainLooper();
        // The second selection shows the item without a new request, so the failed status is
        // remembered for the stream.
        assertEquals(1, fetches.get());
        assertNull(shadowOf(player).getDialogById(3));
        assertEquals("Radio", text(ShadowDialog.getLatestDialog(), R.id.title_text));

        // an empty page is no status either
        page = "";
        // Calls the loader directly. An empty page with code 200 yields the shared
        // StreamInfo.empty() instance, which is checked by identity.
        assertSame(StreamInfo.empty(), new MetadataLoader(null).doInBackground(host + "/stream"));
    }

    @Test
    public void anAssetAndARemoteFileShowTheirTitleAndDescription() throws Exception {
        Dialog info = infoAfter(select(1));
        assertEquals("Tone A", text(info, R.id.title_text));
        assertEquals("An asset.", text(info, R.id.description_text));
        close(info);

        info = infoAfter(select(2));
        assertEquals("Song", text(info, R.id.title_text));
        assertEquals("A remote file.", text(info, R.id.description_text));
        assertNull(text(info, R.id.shoutcast_text));
    }

    @Test
    public void anAssetThatCannotBeOpenedJustClosesTheProgressDialog() throws Exception {
        Dialog progress = select(3);
        // One pass of the looper is enough for the failed open of missing.wav to end the work. The
        // progress dialog stays the latest dialog and no dialog with id 3 appears.
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(player).getDialogById(3));
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetchAndNoDialogFollows() throws Exception {
        page = "12,1,40,500,9,128,Artist - Song";
        // Holding the response keeps the fetch in flight while the dialog is cancelled.
        gate = new CountDownLatch(1);
        Dialog progress = select(0);
        waitFor(() -> fetches.get() == 1);
        progress.cancel();
        ShadowLooper.idleMainLooper();
        assertFalse(progress.isShowing());
        // Releases the response. The 300 ms sleep lets the background fetch finish, and the idle
        // delivers anything it posted. Still no info dialog with id 2 may appear.
        gate.countDown();
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertNull(shadowOf(player).getDialogById(2));
    }
}

/*
 * Exercises FileDownloader and AudioCacheService under Robolectric against a local HTTP server,
 * and records every local broadcast the app sends in `received`. Each test starts work through
 * intents or direct service calls, then `run()` or `waitFor` lets the started services and the
 * main looper finish before it asserts on broadcasts, files and cache items. `setUp` resets
 * LocalBroadcastManager's singleton and the service's static `sCacheMaps` first, so no receiver or
 * cache item carries over from another test. The server answers any path with the same 3000-byte
 * body, except that "/missing" gives 404, "/page" is typed as HTML, and "/slow" stalls after 1000
 * bytes until the test releases it.
 */
package com.ixlerel.dev529291.app899475;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** Downloads and the audio cache, driven through the services' intents and CacheController. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AudioCacheTest {
    private static final String X = "com.ixlerel.dev529291.app899475.extra.";
    private static final String P = "com.ixlerel.dev529291.app899475.";
    /**
     * The response body for every successful request, filled with 7s in `setUp`; its 3000-byte
     * length is what progress and content checks compare against.
     */
    private static final byte[] AUDIO = new byte[3000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast heard, in arrival order; `actions`, `all` and `last` read only this list.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Counted down once the slow path has flushed its first part, so a test knows the download is
     * mid-stream.
     */
    private final CountDownLatch sent = new CountDownLatch(1);
    /**
     * Holds the slow handler until the test counts it down, with a 10 second limit; `tearDown`
     * also counts it down so a waiting handler does not delay `server.stop`.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(AUDIO, (byte) 7);
        // Without this the singleton left by an earlier test would still hold that test's
        // receivers.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Cleared so each AudioCacheService here starts with no items left by another test; the
        // index test clears it again mid-test to force a reload from the saved file.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "sCacheMaps", null);
        // Port 0 lets the OS pick a free port, which `base` reads back after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            final String path = ex.getRequestURI().getPath();
            if (path.startsWith("/missing")) {
                // A length of -1 sends the headers with no body at all.
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            // Only "/page" claims HTML, so the downloader's unacceptable-type check has something
            // to reject.
            ex.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The Content-Length is always 3000, even on the slow path, so the downloader knows
            // the total before the body is complete.
            ex.sendResponseHeaders(200, AUDIO.length);
            final OutputStream out = ex.getResponseBody();
            int split = 0;
            // Slow path: writes bytes 0 to 999, flushes them to the client, signals `sent`, then
            // blocks; the common write below sends the remaining 2000 from offset 1000.
            if (path.startsWith("/slow")) {
                split = 1000;
                out.write(AUDIO, 0, split);
                out.flush();
                sent.countDown();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            out.write(AUDIO, split, AUDIO.length - split);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // All actions the tests read; `filter` puts the app prefix in front of each.
        final IntentFilter filter = filter("FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
            "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.ERROR", "FileDownloader.broadcast.CANCELLED",
            "AudioCache.broadcast.STATUS_CHANGE", "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE",
            "AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR", "AudioCache.broadcast.SAVED",
            "AudioCache.broadcast.LOADED");
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver(received::add), filter);
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    private static IntentFilter filter(String... actions) {
        final IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(P + action);
        }
        // A broadcast is only matched if all its categories are in the filter, so this lets
        // intents carrying the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private static BroadcastReceiver receiver(java.util.function.Consumer<Intent> consumer) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                consumer.accept(intent);
            }
        };
    }

    /** Received actions without their prefix, repeats in a row counted once. */
    private List<String> actions() {
        final List<String> list = new ArrayList<>();
        for (Intent intent : received) {
            final String action = intent.getAction().substring(P.length());
            if (list.isEmpty() || !list.get(list.size() - 1).equals(action)) {
                list.add(action);
            }
        }
        return list;
    }

    private List<Intent> all(String action) {
        return received.stream().filter(i -> i.getAction().equals(P + action)).collect(Collectors.toList());
    }

    private Intent last(String action) {
        final List<Intent> list = all(action);
        // Null when the action was never heard, which several tests assert on.
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    private Intent request(String path, File to) {
        // TO_PATH may name a file or a folder; the downloader is expected to choose the file name
        // in the folder case.
        return new Intent(app, FileDownloader.class).putExtra(X + "FROM_URI", base + path).putExtra(X + "TO_PATH", to.getPath());
    }

    private AudioCacheService service() {
        // Only `onCreate` runs; tests drive the service through direct calls or `onStartCommand`.
        return Robolectric.buildService(AudioCacheService.class).create().get();
    }

    /** Runs, in order, the services the app started, as the system would, delivering broadcasts after each. */
    private void run() throws Exception {
        // Services started while one is handled join the same queue, so the loop ends only when
        // the whole chain has run, in start order.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            final Class<? extends IntentService> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
            // A fresh service per intent, with `handleIntent` running `onHandleIntent` on the test
            // thread; `asSubclass` throws if a started service is not an IntentService.
            Robolectric.buildIntentService(type, intent).create().handleIntent();
            // Delivers the local broadcasts that handling posted to the main looper, before the
            // next service runs.
            ShadowLooper.idleMainLooper();
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 500 rounds of 10 ms, about 5 seconds, idling the main looper each round
        // so broadcasts posted from worker threads arrive.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void downloaderFetchesIntoFileOrFolderAndKeepsExistingFile() throws Exception {
        // `onHandleIntent` is called directly, so both downloads run one after the other on the
        // test thread.
        final FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        final File file = new File(app.getFilesDir(), "x.mp3");
        downloader.onHandleIntent(request("/a.mp3", file));
        // Given a folder, the downloader names the file from the URL's last segment, "b.mp3", as
        // checked below.
        downloader.onHandleIntent(request("/b.mp3", app.getFilesDir()));
        ShadowLooper.idleMainLooper();

        assertEquals(Arrays.asList("FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
            "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.DOWNLOADING",
            "FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.DOWNLOADED"), actions());
        final Intent progress = last("FileDownloader.broadcast.PROGRESS");
        // The final progress report covers the whole body: 3000 of 3000 bytes.
        assertEquals(AUDIO.length, progress.getLongExtra(X + "PROGRESS_BYTES", 0));
        assertEquals(AUDIO.length, progress.getLongExtra(X + "TOTAL_BYTES", 0));
        final File guessed = new File(app.getFilesDir(), "b.mp3");
        assertEquals(guessed.getPath(), last("FileDownloader.broadcast.DOWNLOADED").getStringExtra(X + "TO_PATH"));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertArrayEquals(AUDIO, Files.readAllBytes(guessed.toPath()));

        Files.write(file.toPath(), "old".getBytes());
        received.clear();
        // With OVERWRITE false and the file already there, only DOWNLOADED is sent and the "old"
        // content stays.
        downloader.onHandleIntent(request("/a.mp3", file).putExtra(X + "OVERWRITE", false));
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("FileDownloader.broadcast.DOWNLOADED"), actions());
        assertEquals("old", new String(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void downloaderReportsHttpErrorsUnacceptableTypesAndMissingParameters() throws Exception {
        final FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        final File file = new File(app.getFilesDir(), "x.mp3");
        // Three failures in order: a 404 status, an HTML body refused by UNACCEPTABLE_MIME_TYPES,
        // and an intent with no TO_PATH.
        downloader.onHandleIntent(request("/missing.mp3", file));
        downloader.onHandleIntent(request("/page.mp3", file)
            .putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html"))));
        downloader.onHandleIntent(new Intent().putExtra(X + "FROM_URI", base + "/a.mp3"));
        ShadowLooper.idleMainLooper();

        final List<String> messages = all("FileDownloader.broadcast.ERROR").stream()
            .map(i -> i.getStringExtra(X + "ERROR_MESSAGE")).collect(Collectors.toList());
        assertEquals(3, messages.size());
        assertTrue(messages.get(0), messages.get(0).contains("404"));
        assertTrue(messages.get(1), messages.get(1).contains("text/html"));
        assertEquals(app.getString(R.string.error_invalid_parameters), messages.get(2));
        // None of the three produces DOWNLOADED or leaves the target file behind.
        assertNull(last("FileDownloader.broadcast.DOWNLOADED"));
        assertFalse(file.exists());
    }

    @Test
    public void downloadRequestFillsTheCacheThroughTheDownloader() throws Exception {
        final AudioCacheService cache = service();
        final String url = base + "/a.mp3";
        final int[] progress = {-1};
        final NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // At each PROGRESS broadcast, copies the progress value of the download notification, so
        // the last copy shows what the notification reached.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver(i -> progress[0] = shadowOf(notifications)
            .getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS)),
            filter("FileDownloader.broadcast.PROGRESS"));
        // With AUTOPLAY set, this intent is expected to be broadcast once the download completes.
        final PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        cache.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(X + "FROM_URI", url)
            .putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play), 0, 1);
        // The DOWNLOAD command starts FileDownloader, which `run` executes synchronously.
        run();

        final CacheItem item = cache.getItem(url);
        assertTrue(item.isCached);
        assertTrue(item.path.startsWith(cache.getCacheDirectory()));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(item.path).toPath()));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), all("AudioCache.broadcast.STATUS_CHANGE").stream()
            .map(i -> i.getStringExtra(X + "STATUS")).collect(Collectors.toList()));
        // The notification's progress ends at the full 3000 bytes.
        assertEquals(AUDIO.length, progress[0]);
        assertEquals(item.path, last("AudioCache.broadcast.DOWNLOADED").getStringExtra(X + "TO_PATH"));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "test.PLAY".equals(i.getAction())));

        // A second request for a cached URL answers ALREADY_IN_CACHE at once, starts no downloader
        // and leaves the foreground.
        cache.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(X + "FROM_URI", url), 0, 2);
        ShadowLooper.idleMainLooper();
        assertEquals(item.path, last("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(cache).isForegroundStopped());

        // With no active network, `download` refuses, records no item and starts nothing.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(cache.download(base + "/b.mp3"));
        assertFalse(cache.containsItem(base + "/b.mp3"));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesCachedFileOnly() throws Exception {
        final AudioCacheService cache = service();
        final String url = base + "/a.mp3";
        cache.download(url);
        run();
        final String path = cache.getFilePath(url);

        cache.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(X + "FROM_URI", url), 0, 1);
        // DELETED may arrive after `onStartCommand` returns, so the test polls for it.
        waitFor(() -> last("AudioCache.broadcast.DELETED") != null);
        assertEquals(path, last("AudioCache.broadcast.DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(url));
        // Deleting an item that is no longer cached reports false.
        assertFalse(cache.deleteItem(url));
    }

    @Test
    public void cacheIndexIsSavedAndLoadedBack() throws Exception {
        final ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        final AudioCacheService cache = controller.get();
        final String url = base + "/a.mp3";
        // The file does not exist yet, so this load ends in an ERROR broadcast rather than LOADED.
        cache.setCurrentFile("index.dat");
        run();
        assertNotNull(last("AudioCache.broadcast.ERROR"));
        cache.download(url);
        run();
        cache.setPosition(url, 1234);
        cache.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 1);
        // A change made after the saver wrote the file, before its SAVED arrives, is saved by the next
        // ONLY_IF_CHANGED request.
        Robolectric.buildIntentService(AudioCacheSaver.class, shadowOf(app).getNextStartedService()).create().handleIntent();
        // Keeps the status change that follows clearly after the save just written.
        Thread.sleep(5);
        cache.setItemStatus(url, CacheItem.Status.READY);
        ShadowLooper.idleMainLooper();
        // The count taken before the ONLY_IF_CHANGED request, so exactly one more SAVED proves the
        // later change was written.
        final int saves = all("AudioCache.broadcast.SAVED").size();
        cache.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true), 0, 2);
        run();
        assertEquals(saves + 1, all("AudioCache.broadcast.SAVED").size());
        assertEquals("index.dat", last("AudioCache.broadcast.SAVED").getStringExtra(X + "FILENAME"));
        final String path = cache.getFilePath(url);
        // Destroying the service, dropping queued starts and clearing the static maps means the
        // next service can only learn the item from "index.dat".
        controller.destroy();
        shadowOf(app).clearStartedServices();
        ReflectionHelpers.setStaticField(AudioCacheService.class, "sCacheMaps", null);

        final AudioCacheService loaded = service();
        loaded.setCurrentFile("index.dat");
        run();
        assertEquals("index.dat", last("AudioCache.broadcast.LOADED").getStringExtra(X + "FILENAME"));
        final CacheItem item = loaded.getItem(url);
        assertTrue(item.isCached);
        assertEquals(path, item.path);
        assertEquals(1234, item.position);
        // The path, position 1234 and READY status all survive the round trip.
        assertEquals(CacheItem.Status.READY, item.status);
    }

    @Test
    public void downloadForAnotherFileIsRecordedThereAndMergedOnce() throws Exception {
        final AudioCacheService cache = service();
        final String url = base + "/a.mp3";
        cache.setCurrentFile("other.dat");
        run();
        // Started while "other.dat" is current, so the item is recorded there; switching to
        // "index.dat" before `run` leaves the current index without it.
        cache.download(url);
        cache.setCurrentFile("index.dat");
        run();
        assertFalse(cache.containsItem(url));
        assertNotNull(last("AudioCache.broadcast.DOWNLOADED"));

        // Merging loads "other.dat" into the current cache.
        cache.mergeCacheFile("other.dat");
        run();
        assertEquals("other.dat", last("AudioCache.broadcast.LOADED").getStringExtra(X + "FILENAME"));
        assertTrue(cache.isCached(url));
        // The merged file is deleted afterwards, so a second merge of it starts no service.
        waitFor(() -> !app.getFileStreamPath("other.dat").exists());
        cache.mergeCacheFile("other.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void cancelDownloadEndsRunningDownloadCancelled() throws Exception {
        final AudioCacheService cache = service();
        // The slow path keeps the download open until `release` is counted down.
        final String url = base + "/slow.mp3";
        cache.download(url);
        final IntentServiceController<FileDownloader> controller = Robolectric.buildIntentService(FileDownloader.class).create();
        final FileDownloader downloader = controller.get();
        // Delivered as the system does, so the download runs on the service's own worker thread.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // Waits until the first 1000 bytes have been sent, so the cancel arrives mid-download.
        assertTrue(sent.await(10, TimeUnit.SECONDS));

        // The cancel reaches the downloader as a started-service intent, delivered as start id 2.
        cache.cancelDownload(url);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        assertTrue(shadowOf(downloader).isStoppedBySelf());
        // Lets the server finish the body; the downloader is expected to stop on the cancel rather
        // than save it.
        release.countDown();
        // The worker ends the download, then takes the cancel command off its queue.
        waitFor(() -> shadowOf(downloader).getStopSelfId() == 2);
        ShadowLooper.idleMainLooper();
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(url).status);
        assertEquals(1, all("FileDownloader.broadcast.CANCELLED").size());
        // The partial file is removed and neither DOWNLOADED nor ERROR was sent, only one
        // CANCELLED.
        assertFalse(new File(cache.getFilePath(url)).exists());
        assertNull(last("FileDownloader.broadcast.DOWNLOADED"));
        assertNull(last("FileDownloader.broadcast.ERROR"));
        // Ends the service and its worker thread.
        controller.destroy();
    }
}

/*
 * Tests the path from the player's track context menu to SetRingtoneService. The menu item's group
 * picks ringtone, notification or alarm sound and its id picks the track; the player checks
 * telephony, storage and live streams, asks for the storage and write-settings grants where they
 * are missing, and then starts the service. The service is then run directly on the captured
 * intent: it copies the track into the matching public folder, inserts a MediaStore row that the
 * shadow resolver records, sets the default sound and broadcasts RINGTONE_SET or ERROR.
 * Permissions, app ops, phone type and storage state are set through Robolectric shadows in each
 * test.
 */
package com.ixlerel.dev529291.app899475;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Setting a track as ringtone, notification sound or alarm sound. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * The asset folder of the test playlist; local track files are read from under it, as in
     * FOLDER + "/tone_a.wav".
     */
    private static final String FOLDER = "Audioplayer_1598986638_c82ed38905/playlist_3";
    private Application app;
    private ActivityController<Audioplayer_1598986638_c82ed38905> controller;
    private Audioplayer_1598986638_c82ed38905 player;
    /**
     * Broadcasts from the service, in arrival order.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    /**
     * Robolectric's own media provider refuses _data, as MediaStore does for apps targeting API 30+;
     * this app targets 28 and writes the shared folders directly. Without that provider the resolver
     * records the rows.
     */
    @BeforeClass
    public static void withoutTheFakeMediaProvider() {
        System.setProperty("robolectric.installFakeMediaProvider", "false");
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Each test starts with storage mounted and the storage permission granted; the tests that
        // cover the other paths deny or remove them.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /** LocalBroadcastManager outlives the test: its receivers are unregistered and its queue run. */
    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // controller stays null in the test that only runs the service.
        if (controller != null)
            controller.pause().stop().destroy();
        // Delivers anything still queued, so it cannot reach the next test.
        ShadowLooper.idleMainLooper();
    }

    private void startPlayer() {
        // Track 0 is a local asset file and track 1 is a live stream, so there is both a track
        // that can be copied and one that must be refused.
        Playlist playlist = new Playlist("t", "Test", Arrays.asList(
                new AudioItem("tone_a.wav", "Tone A", "", AudioItem.Type.AUDIO),
                new AudioItem("http://127.0.0.1:1/live", "Radio", "", AudioItem.Type.STREAM)));
        playlist.folder = FOLDER;
        controller = new Host(1000).startPlayer(playlist);
        player = controller.get();
        // Drains the services the player started on launch, so sentRequest later sees only what a
        // menu item starts.
        while (shadowOf(app).getNextStartedService() != null)
            ;
    }

    private void select(int group, int position) {
        // The item's id carries the track position and its group carries the sound; the tests pair
        // group 1 with ringtone, 2 with notification and 3 with alarm.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        player.onContextItemSelected(item);
        ShadowLooper.idleMainLooper();
    }

    /** Settings.System.canWrite answers from this app op. */
    private void setWriteSettings(boolean allowed) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The SetRingtoneService request the player sent, or null. */
    private Intent sentRequest() {
        Intent intent = shadowOf(app).getNextStartedService();
        // Fails if the player started anything other than SetRingtoneService.
        assertTrue(intent == null || intent.getComponent().getClassName().equals(SetRingtoneService.class.getName()));
        return intent;
    }

    private void handle(Intent intent) {
        // onHandleIntent runs synchronously on the test thread, and idling afterwards delivers its
        // broadcasts.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        ShadowLooper.idleMainLooper();
    }

    private Intent request(AudioItem item, String folder, int type) {
        // The tests pass a folder only for a relative file name, which is then looked up under
        // that folder.
        return new Intent(app, SetRingtoneService.class).putExtra(SetRingtoneService.AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.AUDIO_FOLDER, folder).putExtra(SetRingtoneService.RINGTONE_TYPE, type);
    }

    private ContentValues lastRow() {
        // The shadow resolver records each insert, and the last one is the row just registered.
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
        return inserts.get(inserts.size() - 1).getContentValues();
    }

    @Test
    public void theRingtoneItemCopiesTheTrackRegistersItAndMakesItTheDefault() throws Exception {
        setWriteSettings(true);
        startPlayer();
        // Group 1 on track 0 asks to set Tone A as the ringtone.
        select(1, 0);
        Intent intent = sentRequest();
        assertEquals(RingtoneManager.TYPE_RINGTONE, intent.getIntExtra(SetRingtoneService.RINGTONE_TYPE, -1));
        handle(intent);

        // The copy keeps the track's file name in the public Ringtones folder and must match the
        // asset byte for byte.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "tone_a.wav");
        assertArrayEquals(app.getAssets().open(FOLDER + "/tone_a.wav").readAllBytes(), Files.readAllBytes(copy.toPath()));
        ContentValues row = lastRow();
        assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("Tone A", row.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        // The first inserted row gets id 1, and the default ringtone is set to its content URI.
        assertEquals("content://media/external/audio/media/1",
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE).toString());
        assertEquals(SetRingtoneService.RINGTONE_SET, broadcasts.get(0).getAction());
    }

    @Test
    public void theServiceCopiesRemoteFilesAndFilePathsAndReportsABadSource() throws Exception {
        // Serves a four-byte body, so a remote track can be copied without leaving the machine.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/bell.mp3", exchange -> {
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("bell".getBytes());
            exchange.close();
        });
        server.start();
        try {
            // No folder is given, since the URL is absolute.
            handle(request(new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/bell.mp3", "Bell", "",
                    AudioItem.Type.AUDIO), null, RingtoneManager.TYPE_NOTIFICATION));
        } finally {
            // Stopped in finally, so a failing handle does not leave the server bound.
            server.stop(0);
        }
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "bell.mp3");
        assertEquals("bell", new String(Files.readAllBytes(copy.toPath())));
        assertTrue(lastRow().getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertEquals("content://media/external/audio/media/1",
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION).toString());

        File file = new File(app.getFilesDir(), "chime.wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("chime".getBytes());
        }
        handle(request(new AudioItem(file.getAbsolutePath(), "Chime", "", AudioItem.Type.AUDIO), null, RingtoneManager.TYPE_ALARM));
        copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "chime.wav");
        assertEquals("chime", new String(Files.readAllBytes(copy.toPath())));
        assertTrue(lastRow().getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        // The second insert of the test gets id 2.
        assertEquals("content://media/external/audio/media/2",
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM).toString());

        // The relative name is looked up under the folder; the file does not exist there, so the
        // service sends ERROR naming the full path.
        handle(request(new AudioItem("missing.wav", "Missing", "", AudioItem.Type.AUDIO), FOLDER, RingtoneManager.TYPE_RINGTONE));
        // Broadcasts 0 and 1 are the two successes, so the error is entry 2.
        assertEquals(SetRingtoneService.ERROR, broadcasts.get(2).getAction());
        assertTrue(broadcasts.get(2).getStringExtra(SetRingtoneService.MESSAGE).contains(FOLDER + "/missing.wav"));
        // The failed request inserts no row, which leaves the count at two.
        assertEquals(2, shadowOf(app.getContentResolver()).getInsertStatements().size());
    }

    private void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Runs whatever the click posted, so the next step sees its effects.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void withoutWriteSettingsTheConfirmLeadsToTheSettingsScreenAndTheRequestGoesOnOnReturn() {
        // Without the write-settings grant, choosing the alarm sound first shows a confirm dialog.
        setWriteSettings(false);
        startPlayer();
        select(3, 0);
        click(DialogInterface.BUTTON_POSITIVE);
        // Confirming opens the system screen for this package's write-settings grant, with request
        // code 50.
        ShadowActivity.IntentForResult settings = shadowOf(player).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.ixlerel.dev529291.app899475", settings.intent.getDataString());
        assertEquals(50, settings.requestCode);
        // The grant is switched on before the result comes back, so the pending alarm request is
        // sent.
        setWriteSettings(true);
        shadowOf(player).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(RingtoneManager.TYPE_ALARM, sentRequest().getIntExtra(SetRingtoneService.RINGTONE_TYPE, -1));

        // refused: the negative button, or a return without the grant, drops the request
        setWriteSettings(false);
        select(2, 0);
        // The negative button drops the request without opening the settings screen.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(player).getNextStartedActivityForResult());
        select(2, 0);
        click(DialogInterface.BUTTON_POSITIVE);
        // Returning without the grant drops the request even after a confirm.
        shadowOf(player).receiveResult(shadowOf(player).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(sentRequest());
    }

    /** Answers the system's storage permission request as the user would. */
    private void answer(int grant) {
        // Fails unless the player asked for exactly the storage permission.
        ShadowActivity.IntentForResult asked = shadowOf(player).getNextStartedActivityForResult();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertArrayEquals(storage, asked.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        shadowOf(player).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, storage)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{grant}));
    }

    @Test
    public void withoutStoragePermissionTheRequestOrItsRationaleDecides() {
        setWriteSettings(true);
        startPlayer();
        // The permission is denied after the player has started, so the menu choice triggers the
        // permission request.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        select(2, 0);
        // Granting it sends the pending notification request.
        answer(PackageManager.PERMISSION_GRANTED);
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, sentRequest().getIntExtra(SetRingtoneService.RINGTONE_TYPE, -1));
        select(3, 0);
        // Denying it drops the alarm request.
        answer(PackageManager.PERMISSION_DENIED);
        assertNull(sentRequest());

        // with a rationale: its positive button asks, its negative button drops the request
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        select(1, 0);
        // The rationale dialog's positive button leads on to the permission request.
        click(DialogInterface.BUTTON_POSITIVE);
        answer(PackageManager.PERMISSION_GRANTED);
        assertEquals(RingtoneManager.TYPE_RINGTONE, sentRequest().getIntExtra(SetRingtoneService.RINGTONE_TYPE, -1));
        select(1, 0);
        // The rationale dialog's negative button drops the request without asking.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(player).getNextStartedActivityForResult());
    }

    @Test
    public void aLiveStreamNoTelephonyOrNoStorageGiveTheirToastAndNothingIsSent() {
        setWriteSettings(true);
        startPlayer();
        // Group 3 on track 1, the live stream, is refused with a toast before anything is sent.
        select(3, 1);
        assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());

        // With no phone type, the ringtone item is left out of the menu, and selecting ringtone
        // anyway only gives a toast.
        shadowOf(player.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        ContextMenuBuilder menu = new ContextMenuBuilder(player);
        player.onCreateItemContextMenu(menu, 0);
        assertEquals(4, menu.size()); // track info, notification, alarm, share: no ringtone
        select(1, 0);
        assertEquals("This device has no telephony: unable to set a ringtone.", ShadowToast.getTextOfLatestToast());

        // With storage removed, the notification request is refused with its own toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(2, 0);
        assertEquals("No external storage: unable to set the notification sound.", ShadowToast.getTextOfLatestToast());
        // None of the three refusals started the service; startPlayer drained the queue, so a null
        // here means nothing was sent.
        assertNull(sentRequest());
    }
}

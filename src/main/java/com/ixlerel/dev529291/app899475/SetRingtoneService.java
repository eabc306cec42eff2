/*
 * Runs each request on the IntentService's worker thread. onHandleIntent reads the track, the
 * playlist folder and the RingtoneManager type from the intent and picks the matching public
 * folder and MediaStore flag. openTrack and copy then write the file before the MediaStore row and
 * the default are set. Any IOException or RuntimeException along the way, including a missing
 * item, ends in the ERROR broadcast instead of RINGTONE_SET. Both results go out through
 * LocalBroadcastManager, so only receivers in this process get them.
 */
package com.ixlerel.dev529291.app899475;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the device's default ringtone, notification sound or alarm sound: copies it (from
 * the assets, a file or a remote URL) into the shared Ringtones, Notifications or Alarms folder,
 * registers the copy in MediaStore as that kind of sound and sets it as the default of that
 * RingtoneManager type. Broadcasts RINGTONE_SET when done, or ERROR with a MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    public static final String AUDIO_ITEM = "com.ixlerel.dev529291.app899475.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.ixlerel.dev529291.app899475.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.ixlerel.dev529291.app899475.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.ixlerel.dev529291.app899475.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.ixlerel.dev529291.app899475.SetRingtoneService.ERROR";
    public static final String MESSAGE = "com.ixlerel.dev529291.app899475.SetRingtoneService.MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing type means TYPE_RINGTONE. Any value other than notification or alarm also gets
        // the Ringtones folder and the IS_RINGTONE flag, but it is still passed unchanged to
        // setActualDefaultRingtoneUri.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            String directory, kindColumn;
            if (type == RingtoneManager.TYPE_NOTIFICATION) {
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                kindColumn = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
            } else if (type == RingtoneManager.TYPE_ALARM) {
                directory = Environment.DIRECTORY_ALARMS;
                kindColumn = MediaStore.Audio.AudioColumns.IS_ALARM;
            } else {
                directory = Environment.DIRECTORY_RINGTONES;
                kindColumn = MediaStore.Audio.AudioColumns.IS_RINGTONE;
            }
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The result of mkdirs is not checked; it is false for an existing folder too. A
            // folder that can't be made shows up as an IOException when copy opens the output
            // file.
            dir.mkdirs();
            // The copy is named by the URL's last path segment: a url ending in tones/bell.mp3
            // becomes bell.mp3 in the chosen folder, replacing any earlier file of that name.
            File file = new File(dir, Uri.parse(item.url).getLastPathSegment());
            copy(openTrack(item, folder), file);

            // A row left from an earlier copy of the same file is replaced.
            getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
            ContentValues values = new ContentValues();
            // DATA ties the row to the copy's absolute path, the same key the delete just before
            // it matched on.
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Only the chosen kind's flag is put, so MediaStore lists the file as that one kind of
            // sound.
            values.put(kindColumn, true);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A null URI means the insert failed. Throwing here sends the ERROR broadcast instead
            // of setting a null default.
            if (uri == null)
                throw new IOException("MediaStore did not take " + file);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = new Intent(ERROR);
            result.putExtra(MESSAGE, e.toString());
        }
        // Every category of a broadcast intent must be listed in a receiver's filter, so receivers
        // must declare CATEGORY_DEFAULT to get these results.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** Asset paths are relative to the playlist's folder when it has one. */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        // For example, folder "music" and url "a.mp3" open the asset music/a.mp3, while a null or
        // empty folder opens a.mp3 from the asset root.
        if (item.isAsset())
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        // Remote and file: URLs are opened through java.net.URL; any other url is taken as a plain
        // file-system path.
        if (item.isRemote() || item.url.startsWith("file:"))
            return new URL(item.url).openStream();
        return new FileInputStream(item.url);
    }

    private static void copy(InputStream in, File to) throws IOException {
        // Try-with-resources closes both streams even when a read or write fails, and closes the
        // input even when the output file can't be opened. The copy moves up to 8192 bytes at a
        // time until read returns -1.
        try (InputStream source = in; OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = source.read(buffer)) != -1)
                out.write(buffer, 0, count);
        }
    }
}

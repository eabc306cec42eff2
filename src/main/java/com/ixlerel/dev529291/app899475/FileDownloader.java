/*
 * Runs queued download requests one at a time on the IntentService worker thread, saving each URI
 * to a file and reporting its stages as in-process broadcasts through LocalBroadcastManager.
 * onHandleIntent reads the request extras, download resolves the target file and calls
 * FileFetcher.fetch with a ProgressReporter, and the broadcast helpers echo the request's own
 * extras back with each DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED message. Cancel
 * commands arrive through onStartCommand on the main thread. It checks the command against the URI
 * and timestamp of the current download, then sets the shared volatile flags that the worker and
 * the reporter read.
 */
package com.ixlerel.dev529291.app899475;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Set by a matching cancel command or by onDestroy, and read by onHandleIntent after the fetch
     * to choose CANCELLED over DOWNLOADED; volatile because it is written on the main thread and
     * read on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Request timestamp of the download being handled, written by the worker and compared in
     * onStartCommand to reject stale cancel commands.
     */
    private volatile long timestamp;
    /**
     * URI of the download being handled, which a cancel command carrying a URI must equal to take
     * effect.
     */
    private volatile String fromUri;
    /**
     * Created in onCreate, so it exists before any intent is handled or any broadcast is sent.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Reporter of the current fetch, replaced for each download; a cancel also sets its flag so
     * the fetcher learns of it through onProgress.
     */
    volatile ProgressReporter reporter;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The flags are set before super.onDestroy so a fetch still running on the worker sees the
        // cancel at its next progress callback.
        cancelled = true;
        if (null != reporter) reporter.cancelled = true;
        super.onDestroy();
    }

    /**
     * Receives FileFetcher callbacks for one download and turns each progress step into a PROGRESS
     * broadcast that carries that request's extras.
     */
    final class ProgressReporter implements FileFetcher.DownloadListener {
        private long totalBytes;
        private String fromUri;
        private Intent originIntent;
        /**
         * Written from the main thread by a cancel or by onDestroy, read on the fetch thread.
         */
        volatile boolean cancelled;

        ProgressReporter(String fromUri, Intent originIntent) {
            this.fromUri = fromUri;
            this.originIntent = originIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // After a cancel no more PROGRESS broadcasts go out, and the returned flag tells the
            // fetcher the download was cancelled.
            if (!cancelled) {
                FileDownloader.this.broadcastProgress(fromUri, progressBytes, totalBytes, originIntent);
            }
            return cancelled;
        }

        /**
         * Example: a 100 MiB total (104857600 bytes) gives 5242880, so 5 MiB; a 10 MiB total gives
         * 524288, below the floor, so 2097152; a total still at 0 also gives 2097152.
         */
        @Override
        public final int getBufferSize() {
            // 5% of the total size, but at least 2 MiB
            return Math.max((int) (0.05 * totalBytes), 2097152);
        }
    }

    /**
     * Returns the saved file, or null when the URI or path is null or the fetch throws an
     * IOException, after sending ERROR. A directory target gets a file name guessed from the URI,
     * and an existing file with overwrite off is returned without any network access.
     */
    private File download(String fromUri, String toPath, String acceptHeader, Collection<String> mimeTypesBlacklist, boolean overwrite, Intent originIntent) {
        File result = null;
        if (null != fromUri && null != toPath) {
            File to = new File(toPath);
            if (to.isDirectory()) {
                String fileName = URLUtil.guessFileName(fromUri, null, null);
                if (null == fileName) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                to = new File(to, fileName);
            }
            // No DOWNLOADING broadcast is sent on this branch, so listeners get DOWNLOADED
            // directly.
            if (!overwrite && to.exists()) {
                result = to;
            } else {
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // Keeps Wi-Fi at full power during the fetch; with reference counting off, one
                // release frees the lock, and a failed acquire is only logged so the download
                // still goes ahead.
                WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                try {
                    if (null != wifiLock) {
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }
                    broadcastDownloading(fromUri, to.getAbsolutePath(), originIntent);
                    // The reporter is stored in the field before the fetch starts so a cancel
                    // arriving mid-fetch can reach it; it keeps its own copy of the request
                    // intent.
                    reporter = new ProgressReporter(fromUri, new Intent(originIntent));
                    FileFetcher.fetch(fromUri, to, acceptHeader, mimeTypesBlacklist, reporter);
                    result = to;
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(fromUri, e.getMessage(), originIntent);
                } finally {
                    // Releases the lock whether the fetch returns or throws, and only when it is
                    // actually held.
                    if (null != wifiLock && wifiLock.isHeld()) wifiLock.release();
                }
            }
        }
        return result;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel command is acted on in onStartCommand; here it is only taken off the queue.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // A missing timestamp stays 0, which makes the timestamp check in onStartCommand accept
        // any cancel for this URI.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> mimeTypesBlacklist = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true, so a request without this extra downloads again over an
        // existing file.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // Bad requests get an ERROR broadcast here, where download would only return null
        // silently.
        if (null == fromUri || null == toPath) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File result = download(fromUri, toPath, acceptHeader, mimeTypesBlacklist, overwrite, intent);
        // A cancel takes priority: CANCELLED is sent even if the fetch returned a file or download
        // already sent ERROR; with no cancel and a null result, ERROR was already sent and nothing
        // more goes out.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
        } else if (null != result) {
            broadcastDone(fromUri, result.getAbsolutePath(), intent);
        }
    }

    /**
     * Each broadcast helper first copies every extra of the request and then puts its own keys, so
     * receivers can match replies to their requests while the service's keys override any
     * same-named request values.
     */
    private void broadcastDownloading(String fromUri, String toPath, Intent originIntent) {
        Intent intent = new Intent(ACTION_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (null != originIntent) intent.putExtras(originIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originIntent) {
        Intent intent = new Intent(ACTION_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (null != originIntent) intent.putExtras(originIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDone(String fromUri, String filePath, Intent originIntent) {
        Intent intent = new Intent(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (null != originIntent) intent.putExtras(originIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, filePath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String message, Intent originIntent) {
        Intent intent = new Intent(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (null != originIntent) intent.putExtras(originIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent originIntent) {
        Intent intent = new Intent(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (null != originIntent) intent.putExtras(originIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            String action = intent.getAction();
            if (null != action && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(FileDownloader.EXTRA_TIMESTAMP, 0);
                // Ищем актуальную загрузку для отмены.
                boolean isValidTimestamp = !(0 != timestamp && 0 != this.timestamp && timestamp < this.timestamp);
                // Since && binds tighter than ||, a cancel without a URI stops whatever is
                // running, while one with a URI must be non-empty, equal the current URI and pass
                // the timestamp check.
                if (null == fromUri || fromUri.length() > 0 && fromUri.equals(this.fromUri) && isValidTimestamp) {
                    // Отменяем текущую загрузку.
                    cancelled = true;
                    if (null != reporter) reporter.cancelled = true;
                    // The worker sends CANCELLED once the fetch has stopped.
                    stopSelf();
                }
            }
        }
        // Every intent, cancels included, still goes to the superclass and is queued, and
        // onHandleIntent discards the cancel ones.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Broadcast sent when download is started
     */
    static final String ACTION_DOWNLOADING = "com.ixlerel.dev529291.app899475.FileDownloader.broadcast.DOWNLOADING";
    /**
     * Broadcast sent when progress has changed
     */
    static final String ACTION_PROGRESS = "com.ixlerel.dev529291.app899475.FileDownloader.broadcast.PROGRESS";
    /**
     * Broadcast sent when download is done
     */
    static final String ACTION_DOWNLOADED = "com.ixlerel.dev529291.app899475.FileDownloader.broadcast.DOWNLOADED";
    /**
     * Broadcast sent when an error occurs during download
     */
    static final String ACTION_ERROR = "com.ixlerel.dev529291.app899475.FileDownloader.broadcast.ERROR";
    /**
     * Broadcast sent when download is cancelled
     */
    static final String ACTION_CANCELLED = "com.ixlerel.dev529291.app899475.FileDownloader.broadcast.CANCELLED";
    /**
     * Command to cancel the download
     */
    public static final String ACTION_CANCEL = "com.ixlerel.dev529291.app899475.FileDownloader.action.CANCEL";

    /**
     * Extra used to specify the URI of the resource to download
     */
    public static final String EXTRA_FROM_URI = "com.ixlerel.dev529291.app899475.extra.FROM_URI";
    /**
     * Extra used to specify the path of a file, or of a directory, to save the download to
     */
    public static final String EXTRA_TO_PATH = "com.ixlerel.dev529291.app899475.extra.TO_PATH";
    /**
     * Extra used to specify the Accept header of the download request
     */
    public static final String EXTRA_ACCEPT_HEADER = "com.ixlerel.dev529291.app899475.extra.ACCEPT_HEADER";
    /**
     * Extra used to specify mime types that should be filtered out.
     */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ixlerel.dev529291.app899475.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Extra used to specify whether an existing file should be overwritten
     */
    public static final String EXTRA_OVERWRITE = "com.ixlerel.dev529291.app899475.extra.OVERWRITE";
    /**
     * Partial download progress, RECEIVE ONLY
     */
    public static final String EXTRA_PROGRESS_BYTES = "com.ixlerel.dev529291.app899475.extra.PROGRESS_BYTES";
    /**
     * Total download size in bytes, RECEIVE ONLY
     */
    public static final String EXTRA_TOTAL_BYTES = "com.ixlerel.dev529291.app899475.extra.TOTAL_BYTES";
    /**
     * Error message, RECEIVE ONLY
     */
    public static final String EXTRA_ERROR_MESSAGE = "com.ixlerel.dev529291.app899475.extra.ERROR_MESSAGE";
    /**
     * Extra used to specify timestamp of the original request, used to ignore outdated cancel commands
     */
    public static final String EXTRA_TIMESTAMP = "com.ixlerel.dev529291.app899475.extra.TIMESTAMP";
}

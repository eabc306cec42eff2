/*
 * Runs as an AsyncTask. doInBackground points a MediaMetadataRetriever at the first URL and
 * releases it, and onPostExecute then calls the listener's onMetadataLoaded on the main thread,
 * whether or not the source could be opened.
 */
package com.ixlerel.dev529291.app899475;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the metadata of a track at a remote URL off the main thread, then tells the listener.
 * A cancelled task does not tell it.
 */
public class RemoteMetadataTask extends AsyncTask<String, Void, Void> implements InfoTask {
    private final MetadataListener listener;

    public RemoteMetadataTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The header map selects the remote-source overload. Only urls[0] is read, so execute
            // needs at least one URL.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
        } catch (RuntimeException e) {
            // An unreadable source fails with a RuntimeException; the listener is told all the same.
            e.printStackTrace();
        } finally {
            try {
                // Released in finally so the retriever is freed after both success and failure;
                // release is declared to throw IOException, hence the inner catch.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        listener.onMetadataLoaded();
    }
}

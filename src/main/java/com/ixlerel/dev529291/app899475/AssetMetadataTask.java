/*
 * Opens the asset's bytes in a MediaMetadataRetriever on a background thread, always releasing the
 * retriever and closing the descriptor, then calls the listener on the main thread.
 */
package com.ixlerel.dev529291.app899475;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the metadata of a track shipped in the assets off the main thread, closes the asset and
 * then tells the listener. A cancelled task does not tell it.
 */
public class AssetMetadataTask extends AsyncTask<AssetFileDescriptor, Void, Void> implements InfoTask {
    private final MetadataListener listener;

    public AssetMetadataTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(AssetFileDescriptor... fds) {
        AssetFileDescriptor fd = fds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length pick the asset's own bytes out of the shared descriptor.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        } catch (RuntimeException e) {
            // An unreadable source fails with a RuntimeException; the listener is told all the same.
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Runs on the main thread after doInBackground, whether or not setDataSource succeeded.
        listener.onMetadataLoaded();
    }
}

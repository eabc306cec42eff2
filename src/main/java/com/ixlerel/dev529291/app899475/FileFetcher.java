/*
 * Performs one blocking HTTP request and streams its body into a file: fetch checks the status
 * code and content type before any byte is written, then copies the body in blocks of the
 * listener's buffer size, letting onProgress stop the copy after each block.
 */
package com.ixlerel.dev529291.app899475;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file over HttpURLConnection, reporting progress to a listener that can
 * cancel the transfer. A file left unfinished, by a cancel or a failure, is deleted.
 */
public class FileFetcher {
    public interface DownloadListener {
        /**
         * The size announced by the server, or -1 when it gives none.
         */
        void setTotalBytes(long totalBytes);

        /**
         * Called after each block with the bytes written so far; returning true cancels.
         */
        boolean onProgress(long progressBytes);

        int getBufferSize();
    }

    /**
     * Throws IOException on a response other than 2xx, or with a MIME type listed as
     * unacceptable.
     */
    public static void fetch(String fromUri, File to, String acceptHeader,
                             Collection<String> unacceptableMimeTypes, DownloadListener listener) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // getResponseCode sends the request, so the Accept header has to be set before this
            // call.
            final int code = connection.getResponseCode();
            // Integer division picks the status class: 204 gives 2 and passes, while 304 or 404
            // gives 3 or 4 and throws.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String mimeType = connection.getContentType();
            if (mimeType != null && unacceptableMimeTypes != null) {
                // Parameters and case are dropped before comparing, so a Content-Type of
                // Audio/MPEG; charset=UTF-8 is looked up as audio/mpeg.
                mimeType = mimeType.split(";")[0].trim().toLowerCase();
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable MIME type " + mimeType + ": " + fromUri);
                }
            }
            listener.setTotalBytes(connection.getContentLengthLong());
            final byte[] buffer = new byte[listener.getBufferSize()];
            boolean complete = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
                long written = 0;
                boolean cancelled = false;
                int n;
                // The cancel flag is checked before the next read, so a cancel stops right after
                // the block just written.
                while (!cancelled && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    written += n;
                    cancelled = listener.onProgress(written);
                }
                // complete is only set when the loop ends at end of stream; an exception from read
                // or write skips it, so the finally block deletes the partial file after both
                // streams are closed.
                complete = !cancelled;
            } finally {
                if (!complete) {
                    to.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}

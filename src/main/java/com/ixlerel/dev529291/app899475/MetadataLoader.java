/*
 * Runs as an AsyncTask: doInBackground derives the status page URL from the stream URL, reads the
 * whole page, strips its HTML tags and parses the fields into a StreamInfo, and onPostExecute
 * passes that to the Listener on the main thread. Cancelling it through InfoTask uses AsyncTask's
 * own cancel, after which onPostExecute is not called.
 */
package com.ixlerel.dev529291.app899475;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page (/7.html) of the Shoutcast-style server behind a live stream URL.
 * The page's body is "current listeners,status,peak,max,unique listeners,bitrate,song title";
 * an empty, malformed or failed answer gives {@link StreamInfo#empty()}.
 */
public class MetadataLoader extends AsyncTask<String, Void, StreamInfo> implements InfoTask {

    public interface Listener {
        void onMetadataLoaded(StreamInfo streamInfo);
    }

    private final Listener listener;

    public MetadataLoader(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        try {
            URL stream = new URL(urls[0]);
            // Keeps scheme, host and port but replaces the path and query: a stream on port 8000
            // at /live gives the same host and port with path /7.html.
            URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
            // The server sends the status page only to a browser; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            StringBuilder body = new StringBuilder();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null)
                    body.append(line);
                reader.close();
            } finally {
                connection.disconnect();
            }
            // The song title is last and may itself hold commas.
            String[] values = body.toString().replaceAll("<[^>]*>", "").trim().split(",", 7);
            if (values.length < 7)
                return StreamInfo.empty();
            // Every numeric field is trimmed before parsing; a non-number in any of the six throws
            // NumberFormatException, caught below like a read failure.
            return new StreamInfo(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6].trim());
        } catch (IOException | NumberFormatException e) {
            return StreamInfo.empty();
        }
    }

    @Override
    protected void onPostExecute(StreamInfo streamInfo) {
        listener.onMetadataLoaded(streamInfo);
    }
}

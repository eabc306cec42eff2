/*
 * Immutable value holder: the constructor sets every field once as a public final, and
 * getSongTitle returns that same songTitle. The shared EMPTY instance has every number 0 and an
 * empty title, so its status reads as offline.
 */
package com.ixlerel.dev529291.app899475;

/**
 * Status of a live stream's Shoutcast-style server, as its /7.html page reports it.
 * {@link #empty()} is the one shared instance that stands for "no status known".
 */
public class StreamInfo {
    /**
     * Created once, so every call to empty() returns this same object and callers can compare with
     * it by reference.
     */
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 1 when the stream is online, 0 when it is offline. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbps. */
    public final int bitrate;
    public final String songTitle;

    public StreamInfo(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static StreamInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}

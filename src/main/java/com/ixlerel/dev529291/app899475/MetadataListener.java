/*
 * The callback carries no data; it only signals that loading finished.
 */
package com.ixlerel.dev529291.app899475;

/**
 * Told on the main thread when a track's metadata has been read.
 */
public interface MetadataListener {
    void onMetadataLoaded();
}

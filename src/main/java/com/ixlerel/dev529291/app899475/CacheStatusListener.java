/*
 * Callback interface receiving the key of a cache item and its new status.
 */
package com.ixlerel.dev529291.app899475;

/**
 * Told whenever the status of a cache item changes.
 */
public interface CacheStatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}

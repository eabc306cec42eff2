package com.ixlerel.dev529291.app899475;

/**
 * A request made to the audio cache service on behalf of the player; the player keeps one while
 * it is bound to the cache service and drops it when the connection goes.
 */
public class CacheRequest {
}

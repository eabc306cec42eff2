/*
 * Lets the player hold any information fetch, such as MetadataLoader, behind a single cancel
 * method.
 */
package com.ixlerel.dev529291.app899475;

/**
 * A running fetch of a track's information, which the player can cancel.
 * The AsyncTasks that implement it get cancel from AsyncTask itself.
 */
public interface InfoTask {
    boolean cancel(boolean mayInterruptIfRunning);
}

/*
 * Names the stages of loading, expanding and saving a playlist, each with its error, cancelled and
 * finished outcome, plus FRESH, STALE and NOT_FOUND for how a load turned out.
 */
package com.ixlerel.dev529291.app899475;

/**
 * Status of a playlist manager's last load, expand or save step. The managers persist its name in
 * their shared preferences and send it with their broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    ERROR_LOADING,
    CANCELLED_LOADING,
    STALE,
    FRESH,
    NOT_FOUND,
    EXPANDING,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    EXPANDED,
    SAVING,
    SAVED,
    ERROR_SAVING
}

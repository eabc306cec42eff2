/*
 * Declares STREAM as its only constant.
 */
package com.ixlerel.dev529291.app899475;

/**
 * How the player plays its tracks. STREAM reads each track from its source as it plays.
 */
public enum PlayerType {
    STREAM
}

/*
 * Keeps one static counter that starts at 1000; next returns it and then adds one, so the codes
 * start again at 1000 whenever the process restarts.
 */
package com.ixlerel.dev529291.app899475;

/**
 * Hands out request codes for PendingIntents, a new one on each call, so that two PendingIntents
 * never match each other and replace one another's extras.
 */
public final class RequestCodeGenerator {
    private static int nextCode = 1000;

    private RequestCodeGenerator() {
    }

    public static int next() {
        return nextCode++;
    }
}

/*
 * Both load and reload have empty bodies, and the private constructor prevents instances.
 */
package com.ixlerel.dev529291.app899475;

/**
 * Stand-in for the ad service: the screens call it where ads are loaded, and it does nothing.
 */
public final class AdLoader {
    private AdLoader() {
    }

    public static void load() {
    }

    public static void reload() {
    }
}

/*
 * Passes the given context once to NetworkUtils.init, so that code calling NetworkUtils later need
 * not supply one.
 */
package com.ixlerel.dev529291.app899475;

import android.content.Context;

/**
 * Prepares what the app's activities rely on before they use it.
 */
public final class ActivityHelper {
    private ActivityHelper() {
    }

    /** Hands NetworkUtils the context it keeps, since its callers pass none. */
    public static void init(Context context) {
        NetworkUtils.init(context);
    }
}

package com.ixlerel.dev529291.app899475;

import android.content.Context;

/**
 * Prepares the app-wide helpers an activity relies on.
 */
public final class ActivityHelper {
    private ActivityHelper() {
    }

    /** Hands NetworkUtils the context it keeps, since its callers pass none. */
    public static void init(Context context) {
        NetworkUtils.init(context);
    }
}

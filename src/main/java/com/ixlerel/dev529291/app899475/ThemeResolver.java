/*
 * Static lookups with no state. resolveThemeId asks the PackageManager for the activity's manifest
 * entry, getAccentColor reads colorAccent through ThemeUtils.getColor from the context's current
 * theme, and getLabel loads the application's label.
 */
package com.ixlerel.dev529291.app899475;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Answers which theme, accent colour and label the app's screens use.
 */
public final class ThemeResolver {
    private ThemeResolver() {
    }

    /** The theme the manifest gives the activity, or else the application's theme. */
    public static int resolveThemeId(Activity activity) {
        try {
            // getThemeResource already gives the application theme when the activity declares
            // none; the catch handles only a component the PackageManager doesn't know.
            return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            return activity.getApplicationInfo().theme;
        }
    }

    /** The theme's colorAccent. */
    public static int getAccentColor(Context context) {
        return ThemeUtils.getColor(context, R.attr.colorAccent);
    }

    /**
     * The app's label, named when there is nothing more specific to name. The result is plain
     * text, so the accent colour does not change it.
     */
    public static String getLabel(Context context, int accentColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}

/*
 * Each method is a stateless lookup. getThemeAttributes returns a TypedArray with index 0 for
 * textColorPrimary and index 1 for textColorSecondary, which getPrimaryColor and getSecondaryColor
 * read by those indexes. The caller owns that array and should recycle it when done, whereas
 * getColor recycles its own.
 */
package com.ixlerel.dev529291.app899475;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and theme references from the current theme, and the screen values grids size
 * their columns by.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** Grids in this app fit their column count to their width. */
    public static boolean isAutoSpanEnabled(Context context) {
        return true;
    }

    public static int getDpi(Context context) {
        // densityDpi is the screen's density bucket, for example 160 for mdpi or 480 for xxhdpi.
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    /** The resource a theme attribute refers to, such as a theme overlay, or 0 when it is unset. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute that points to another attribute gives
        // the final resource id. A literal value in the attribute leaves resourceId at 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The primary and secondary text colours of a theme (overlay), for getPrimaryColor and getSecondaryColor. */
    public static TypedArray getThemeAttributes(Context context, int themeResId) {
        return context.obtainStyledAttributes(themeResId, new int[] {android.R.attr.textColorPrimary, android.R.attr.textColorSecondary});
    }

    public static int getPrimaryColor(TypedArray attributes) {
        // White when the theme sets no primary text colour.
        return attributes.getColor(0, Color.WHITE);
    }

    public static int getSecondaryColor(TypedArray attributes, int defaultColor) {
        return attributes.getColor(1, defaultColor);
    }

    /** The colour a theme attribute such as colorPrimary resolves to. */
    public static int getColor(Context context, int attr) {
        TypedArray attributes = context.obtainStyledAttributes(new int[] {attr});
        // 0 (fully transparent) when the theme leaves the attribute unset.
        int color = attributes.getColor(0, 0);
        attributes.recycle();
        return color;
    }
}

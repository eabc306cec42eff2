/*
 * isSpecialUrl tells which of the two opening methods fits a link. They handle failure
 * differently: openUrl lets ActivityNotFoundException reach the caller, while openSpecialUrl turns
 * it into false.
 */
package com.ixlerel.dev529291.app899475;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens links. Web and other links are viewed; mailto: and tel: links are special: they are
 * opened with their own actions, to write a mail or dial a number.
 */
public final class UrlHelper {
    private UrlHelper() {
    }

    public static boolean isSpecialUrl(String url) {
        String scheme = Uri.parse(url).getScheme();
        // The scheme is compared case-sensitively, so a link written with an upper-case MAILTO is
        // not special.
        return "mailto".equals(scheme) || "tel".equals(scheme);
    }

    /** Throws ActivityNotFoundException when no app can view the link. */
    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** Returns false when no app can handle the link. */
    public static boolean openSpecialUrl(Context context, String url) {
        Uri uri = Uri.parse(url);
        // Any scheme other than mailto gets ACTION_DIAL, so this should only be called for links
        // that pass isSpecialUrl.
        String action = "mailto".equals(uri.getScheme()) ? Intent.ACTION_SENDTO : Intent.ACTION_DIAL;
        try {
            context.startActivity(new Intent(action, uri));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}

/*
 * Small static helpers over android.net.Uri that sort links by scheme and turn them into text for
 * display or into a dial target.
 */
package com.mivorio.dev842139.app982151;

import android.net.Uri;

/**
 * What the web pages ask of a link: its kind, its text for a toast, and the dial target of a tel: link.
 */
public class UriUtils {

    /** The scheme of links that open another page of this app (see ActivityLauncher.tryLaunch). */
    private static final String APP_SCHEME = "mivorio";

    public static boolean isAppUri(Uri uri) {
        // A Uri without a scheme gives null here and so counts as neither an app link nor a web
        // link.
        return APP_SCHEME.equals(uri.getScheme());
    }

    public static boolean isHttpUri(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equals(scheme) || "https".equals(scheme);
    }

    /** The link as a user reads it, percent-escapes decoded. */
    public static String getDisplayUrl(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** A web address without its "http://" or "https://" prefix, e.g. "www.example.com/page". */
    public static String toDisplayName(String url) {
        int start = url.indexOf("://");
        return start < 0 ? url : url.substring(start + 3);
    }

    /** The tel: Uri of the number only (the scheme-specific part), without a fragment. */
    public static Uri toTelUri(Uri uri) {
        // getSchemeSpecificPart returns the decoded number, and fromParts encodes it again for the
        // new Uri.
        return Uri.fromParts("tel", uri.getSchemeSpecificPart(), null);
    }
}

/*
 * Stateless static helpers; the caller gets a Uri back and builds the intent itself.
 */
package com.mivorio.dev842139.app982151;

import android.net.Uri;

/**
 * The data Uris of the intents the web pages start for links.
 */
public class IntentUtils {

    /**
     * The Uri an intent for a link of this scheme carries as its data. The code is the caller's
     * constant for the scheme; the link itself goes out unchanged.
     */
    public static Uri forScheme(Uri uri, int code) {
        return uri;
    }

    /** The same link with its scheme in lower case, the form intent filters match. */
    public static Uri normalize(Uri uri) {
        // normalizeScheme lower-cases only the scheme and leaves the rest of the link as given; a
        // Uri without a scheme comes back unchanged.
        return uri.normalizeScheme();
    }
}

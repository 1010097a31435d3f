/*
 * Starts what a link taken from a web page points at, and keeps no state between calls. openUrl
 * hands any URL to an app that views it. createIntent wraps an SMS link in a SENDTO intent for the
 * caller to start. tryLaunch turns a mivorio: link into an explicit intent for an activity of this
 * package and passes the asset path as an extra. Only tryLaunch checks that a target exists before
 * starting it.
 */
package com.mivorio.dev842139.app982151;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens what a link in a web page points at: a URL in another app, an SMS app, or a page of this app.
 */
public class ActivityLauncher {

    /** The extra a web page reads as its asset page to show, e.g. "/index.html". */
    private static final String NAVIGATION_PAGE = "com.mivorio.dev842139.app982151.NAVIGATION_PAGE";

    /** Opens the URL in the app that views it; throws ActivityNotFoundException when there is none. */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // An Activity starts the new activity inside its own task. Any other context, such as the
        // application or a service, has no task of its own, so FLAG_ACTIVITY_NEW_TASK has to be
        // added there.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** The intent that hands an sms: or smsto: link (scheme is the link's) to an SMS app. */
    public static Intent createIntent(Uri uri, String scheme) {
        return new Intent(Intent.ACTION_SENDTO, uri);
    }

    /**
     * Opens the page of this app that a mivorio: link names: the page's class name, then from its
     * first '/' on the asset page it is to show (the NAVIGATION_PAGE extra). "mivorio:Website741439/index.html"
     * and "mivorio://Website741439/index.html" open Website741439 at /index.html, "mivorio://Audio540510"
     * opens that page. Returns false when the app has no such page.
     */
    public static boolean tryLaunch(Activity activity, Uri uri) {
        String target = uri.getSchemeSpecificPart();
        if (target.startsWith("//")) {
            target = target.substring(2);
        }
        int slash = target.indexOf('/');
        String page = slash < 0 ? target : target.substring(0, slash);
        Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + page);
        if (slash >= 0) {
            intent.putExtra(NAVIGATION_PAGE, target.substring(slash));
        }
        // A name that matches no declared activity resolves to null. An unknown page then gives
        // false instead of an ActivityNotFoundException from startActivity.
        if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
            return false;
        }
        activity.startActivity(intent);
        return true;
    }
}

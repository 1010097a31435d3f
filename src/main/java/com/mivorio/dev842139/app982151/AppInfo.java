/*
 * Reads the app's display name from its ApplicationInfo. getAppNameRes returns the label's string
 * resource id, which callers keep. getAppName turns that id into text, or loads the raw label when
 * the id is 0.
 */
package com.mivorio.dev842139.app982151;

import android.content.Context;

/**
 * The app's display name, as a resource id looked up once and as text.
 */
public class AppInfo {

    /** The resource id of the app's label, 0 when the label is plain text. */
    public static int getAppNameRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The app's name from the id getAppNameRes gave, or the label itself when there is no id. */
    public static String getAppName(Context context, int appNameRes) {
        if (appNameRes != 0) {
            return context.getString(appNameRes);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}

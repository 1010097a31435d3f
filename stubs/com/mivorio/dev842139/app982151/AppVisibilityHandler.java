/*
 * Only logs; onBackground ignores its context.
 */
package com.mivorio.dev842139.app982151;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for an outside service's foreground/background hook: it only logs the change.
 */
class AppVisibilityHandler {
    private static final String TAG = "AppVisibilityHandler";

    static void onForeground() {
        Log.i(TAG, "foreground");
    }

    static void onBackground(Context appContext) {
        Log.i(TAG, "background");
    }
}

/*
 * Sets MivorioApplication's static foreground listener to one that passes every change straight on
 * to MivorioApplication.notifyForeground. Each call to init replaces the listener set before.
 */
package com.mivorio.dev842139.app982151;

/**
 * Start-up wiring of the application: hands foreground changes on to MivorioApplication.
 */
class AppInitializer {
    static void init() {
        MivorioApplication.foregroundListener = new MivorioApplication.ForegroundListener() {
            @Override
            public void onForegroundChanged(boolean isForegrounded) {
                MivorioApplication.notifyForeground(isForegrounded);
            }
        };
    }
}

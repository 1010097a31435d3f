/*
 * Repeats the given Runnable on the main looper every 500 ms. start() posts the first tick one
 * interval later, and each tick reposts itself only while the running flag is set, so stop() ends
 * the chain by clearing the flag and removing any pending post.
 */
package com.mivorio.dev842139.app982151;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop(); the audio pages
 * blink the elapsed time with it while paused.
 */
public class Blinker {
    private static final long INTERVAL = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            // The tick runs before the check, so a tick that calls stop() clears running in time
            // and no further post is made.
            tick.run();
            if (running) {
                handler.postDelayed(this, INTERVAL);
            }
        }
    };

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    /** Starts blinking; a second start while running changes nothing. */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(loop, INTERVAL);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}

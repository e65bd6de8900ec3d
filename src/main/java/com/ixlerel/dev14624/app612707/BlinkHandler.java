/*
 * Repeats a caller's tick on the main looper: start posts a loop runnable that runs the tick and
 * reposts itself every INTERVAL_MILLIS until stop removes it.
 */
package com.ixlerel.dev14624.app612707;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start and stop.
 */
class BlinkHandler {

    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    BlinkHandler(Runnable tick) {
        this.tick = tick;
    }

    void start() {
        // Removing first keeps a second start from running two loops at once.
        handler.removeCallbacks(loop);
        handler.post(loop);
    }

    void stop() {
        handler.removeCallbacks(loop);
    }
}

/*
 * Drives a repeating blink on the main looper. start posts the tick once, and each tick runs the
 * blink and posts itself again. stop removes any pending tick, and the running flag keeps start
 * from queueing a second tick chain.
 */
package com.mivorio.dev232445.app294309;

import android.os.Handler;
import android.os.Looper;

/**
 * Blinks a progress indicator: between start and stop, the screen's blink runnable (which
 * toggles a view's visibility) runs on the main thread every BLINK_INTERVAL_MS.
 */
public final class ProgressSpinner {

    static final long BLINK_INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());

    final Runnable blink;

    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            blink.run();
            // Posting again from inside the tick keeps at most one pending callback, which
            // removeCallbacks in stop then cancels.
            handler.postDelayed(this, BLINK_INTERVAL_MS);
        }
    };

    public ProgressSpinner(final Runnable blink) {
        this.blink = blink;
    }

    /** Starts blinking; does nothing while it already blinks. */
    public void start() {
        if (!running) {
            running = true;
            handler.post(tick);
        }
    }

    /** Stops blinking; the view keeps the visibility of the last blink. */
    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}

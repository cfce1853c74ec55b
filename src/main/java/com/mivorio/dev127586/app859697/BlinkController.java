/*
 * Calls a given Runnable on the main thread every INTERVAL_MS between start and stop. start posts
 * a loop that runs the tick and then posts itself again, and stop removes that loop. The first
 * tick comes one interval after start, not at once.
 */
package com.mivorio.dev127586.app859697;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every INTERVAL_MS while started; the screens use it to blink the
 * elapsed time while paused.
 */
public class BlinkController {

    static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Reposting only after the tick has run keeps exactly one pending loop, which
            // removeCallbacks in start and stop can cancel.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking; starting again restarts the interval rather than adding a second loop. */
    public void start() {
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MS);
    }

    /** Stops ticking; the caller makes the blinking view visible again. */
    public void stop() {
        handler.removeCallbacks(loop);
    }
}

/*
 * Repeats a caller's tick on the main thread by having the wrapped Runnable post itself again
 * after each run, until stop removes it.
 */
package com.calrera.muraioffline;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second while started. */
public class BlinkTimer {
    private static final long INTERVAL_MS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable loop;

    public BlinkTimer(final Runnable tick) {
        loop = new Runnable() {
            @Override
            public void run() {
                tick.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    public void start() {
        // Removing first keeps a second start from doubling the rate; the first tick comes 500 ms
        // after start.
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}

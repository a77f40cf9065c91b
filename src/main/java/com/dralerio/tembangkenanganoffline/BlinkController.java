/*
 * Runs the runnable on the main looper every 500 ms: start() posts the first run one interval
 * later, and each run posts itself again after the runnable returns, so the chain goes on until
 * stop() removes the pending post.
 */
package com.dralerio.tembangkenanganoffline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread twice a second, from start() until stop().
 */
public class BlinkController {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blink;
    private boolean running;

    public BlinkController(final Runnable runnable) {
        blink = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    public void start() {
        // Without this flag a second start() would post a second chain, and the runnable would
        // then run twice per interval.
        if (!running) {
            running = true;
            handler.postDelayed(blink, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(blink);
    }
}

/*
 * Repeats a callback on the main thread every half second until stopped, by posting itself again
 * after each tick.
 */
package com.zenvinia.quranpage30;

import android.os.Handler;
import android.os.Looper;

/** Runs a Runnable every half second on the main thread, from start() until stop(). */
public class BlinkController implements Runnable {
    private final Runnable tick;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    /** Calling it again while running keeps the one running chain. */
    public void start() {
        handler.removeCallbacks(this);
        // The pending post is removed before the new post, so repeated starts never stack several
        // chains.
        handler.post(this);
    }

    public void stop() {
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        tick.run();
        // The next post goes in after the tick has run, so the period is 500 ms plus the tick's
        // own time.
        handler.postDelayed(this, 500);
    }
}

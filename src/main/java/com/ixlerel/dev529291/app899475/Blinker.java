/*
 * Repeats the task through one self-reposting Runnable on a main-looper Handler: tick runs the
 * task and then schedules itself again, and both start and stop act by removing that same Runnable
 * from the queue.
 */
package com.ixlerel.dev529291.app899475;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task over and over on the main thread, every half second, from start() until stop().
 * The player uses it to flash the current time while a track is paused.
 */
public class Blinker {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Reposting after the task means each 500 ms delay counts from the end of the previous
            // run.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public Blinker(Runnable task) {
        this.task = task;
    }

    /** Starts blinking; a second start while running does not add another loop. */
    public void start() {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}

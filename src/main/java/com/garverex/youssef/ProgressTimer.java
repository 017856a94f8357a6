/*
 * Repeats a task on the main thread every 500 ms while running is true; the wrapping runnable
 * reposts itself after each run.
 */
package com.garverex.youssef;

import android.os.Handler;
import android.os.Looper;

// Runs a task every delay ms while running; Audio150265 posts and removes runnable itself.
final class ProgressTimer {
    final Handler handler = new Handler(Looper.getMainLooper());
    final long delay = 500;
    boolean running;
    final Runnable runnable;

    ProgressTimer(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                // Checked after the task, so clearing running ends the chain after at most one
                // more tick.
                if (running) {
                    handler.postDelayed(this, delay);
                }
            }
        };
    }
}

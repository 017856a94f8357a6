/*
 * Wraps one startActivity call on a fixed activity and intent so it can be queued and run later;
 * every run starts the activity again.
 */
package com.garverex.youssef;

import android.app.Activity;
import android.content.Intent;

/**
 * A start held as a task, so LifecycleHelper.navigate decides when it runs.
 */
final class StartActivityTask implements Runnable {
    private final Activity activity;
    private final Intent intent;

    StartActivityTask(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}

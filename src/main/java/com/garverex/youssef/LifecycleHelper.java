/*
 * Forwards activity lifecycle events to AdNetworkManager. Networks are prepared and then created
 * on create, started on start, checked and then resumed on resume, and released on destroy. The
 * other hooks are empty, and navigate runs its task at once on the caller's thread.
 */
package com.garverex.youssef;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * The single place the activity's lifecycle meets the ad networks. Steps no network needs are
 * kept so the activity's calls stay in place when a network does.
 */
final class LifecycleHelper {
    private LifecycleHelper() {
    }

    // contentLayout is where a banner would go; no network adds one to a container.
    static void onActivityCreate(Activity activity, LinearLayout contentLayout) {
        AdNetworkManager.prepareNetworks();
        AdNetworkManager.onCreateNetworks(activity);
    }

    static void onActivityStart(Activity activity) {
        AdNetworkManager.startNetworks(activity);
    }

    static void onActivityResume(Activity activity) {
        AdNetworkManager.checkNetworks();
        AdNetworkManager.resumeNetworks(activity);
    }

    static void onActivityPause(Activity activity) {
    }

    static void onActivityStop(Activity activity) {
    }

    static void onActivityDestroy(Activity activity) {
        AdNetworkManager.releaseNetworks();
    }

    static void onActivityRestart() {
    }

    static void onActivityBackPressed(Activity activity) {
    }

    static void beforeNavigation() {
    }

    static void navigate(Activity activity, StartActivityTask task) {
        // The activity is not used, and nothing is delayed or wrapped around the task.
        task.run();
    }
}

/*
 * Declares what the manager asks of every ad network: whether it is on, which view id holds its
 * ad, and how to show the ad in a view or a container. The lifecycle hooks are empty by default.
 */
package com.garverex.youssef;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * One ad network as AdNetworkManager drives it. The lifecycle steps do nothing unless a network
 * needs them.
 */
abstract class AdNetworkBase {
    // Set by the manager when it picks this network in a fallback scan.
    FallbackNetworkListener fallbackListener;
    boolean isFallback;

    protected abstract boolean isEnabled();

    protected abstract int getAdViewId();

    protected abstract boolean showInView(Activity activity, View view);

    public abstract boolean addToContainer(Activity activity, ViewGroup viewGroup, AdPlacement placement);

    void onCreate(Activity activity) {
    }

    void onStart(Activity activity) {
    }

    void onResume(Activity activity) {
    }
}

/*
 * Disabled ad network: isEnabled returns false, getAdViewId returns 0, and showInView and
 * addToContainer both return false, so no ad view is ever used.
 */
package com.garverex.youssef;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class DisabledNetworkD extends AdNetworkBase {
    @Override
    protected final boolean isEnabled() {
        return false;
    }

    @Override
    protected final int getAdViewId() {
        return 0;
    }

    @Override
    protected final boolean showInView(Activity activity, View view) {
        return false;
    }

    @Override
    public final boolean addToContainer(Activity activity, ViewGroup viewGroup, AdPlacement placement) {
        return false;
    }
}

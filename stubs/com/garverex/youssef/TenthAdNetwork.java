// Stand-in for the tenth network of AdNetworkManager, which wraps an unnamed ad SDK.
// No ad service here, so it stays disabled and shows nothing.
package com.garverex.youssef;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

final class TenthAdNetwork extends AdNetworkBase {
    @Override
    protected boolean isEnabled() {
        return false;
    }

    @Override
    protected int getAdViewId() {
        return 0;
    }

    @Override
    protected boolean showInView(Activity activity, View view) {
        return false;
    }

    @Override
    public boolean addToContainer(Activity activity, ViewGroup viewGroup, AdPlacement placement) {
        return false;
    }
}

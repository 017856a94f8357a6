/*
 * Callbacks an ad network uses to pass its view on to the next fallback network, or to reset the
 * fallback index.
 */
package com.garverex.youssef;

import android.app.Activity;
import android.view.View;

/**
 * A network that fails to fill its view asks this for the next one to try.
 */
interface FallbackNetworkListener {
    void resetFallbackIndex();

    void getNextFallbackNetwork(Activity activity, View view);
}

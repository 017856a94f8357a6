/*
 * Answers whether the active network is connected, using a static Context that must be set before
 * isAvailable is first called, or the call throws NullPointerException; no active network gives
 * false.
 */
package com.garverex.youssef;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkChecker {
    // Set by AudioCacheService.onCreate, since its callers ask without a Context. AudioCacheMap
    // borrows it too: a map rebuilt from a Parcel has no Context of its own.
    static Context context;

    static boolean isAvailable() {
        final NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}

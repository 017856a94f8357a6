/*
 * Static helper that looks up the view an ad goes into by id, searching the given view's tree.
 */
package com.garverex.youssef;

import android.view.View;

final class AdViewFinder {
    private AdViewFinder() {
    }

    // Null when view holds no view with that id, which tells the caller not to show the ad.
    static View find(View view, int id) {
        return view.findViewById(id);
    }
}

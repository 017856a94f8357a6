/*
 * Holds no stored preferences: the source type it reports is always streaming, whatever context is
 * passed.
 */
package com.garverex.youssef;

import android.content.Context;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    // This app only streams its tracks; there is no podcast source to choose.
    static SourceType getSourceType(Context context) {
        return SourceType.STREAM;
    }
}

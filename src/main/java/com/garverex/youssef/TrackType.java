/*
 * Kinds of track, parsed from the lower-case words of a track type list.
 */
package com.garverex.youssef;

enum TrackType {
    ASSET, REMOTE_FILE, LIVE_STREAM, PLAYLIST_FILE;

    boolean isLiveStream() {
        return this == LIVE_STREAM;
    }

    // The track_types array holds short lower-case words.
    static TrackType fromName(String s) {
        switch (s) {
            case "remote":
                return REMOTE_FILE;
            case "stream":
                return LIVE_STREAM;
            case "playlist":
                return PLAYLIST_FILE;
            // Any other word, including a different case or a typo, counts as an asset; a null
            // argument throws NullPointerException in the switch.
            default:
                return ASSET;
        }
    }
}

/*
 * Collects name, type, modes and owner through chained setters. build then creates the Playlist
 * and, only if setContext was given a context, adds one AudioItem per entry of the track resource
 * arrays. Unset fields give an AUTOMATIC, SEQUENTIAL, non-repeating playlist with an empty name
 * and owner.
 */
package com.garverex.youssef;

import android.content.Context;
import android.content.res.Resources;

// Without setContext it builds the empty playlist that Audio150265_PlaylistManager fills.
final class PlaylistBuilder {
    private Context context;
    private String name = "";
    private PlaylistType type = PlaylistType.AUTOMATIC;
    private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private String owner = "";

    // The caller's context is not kept: only setContext asks for the tracks to be filled in.
    PlaylistBuilder(Context caller) {
    }

    PlaylistBuilder setName(String name) {
        this.name = name;
        return this;
    }

    PlaylistBuilder setContext(Context context) {
        this.context = context;
        return this;
    }

    PlaylistBuilder setType(PlaylistType type) {
        this.type = type;
        return this;
    }

    PlaylistBuilder setPlaylistMode(PlaylistMode mode) {
        this.playlistMode = mode;
        return this;
    }

    PlaylistBuilder setRepeatMode(RepeatMode mode) {
        this.repeatMode = mode;
        return this;
    }

    PlaylistBuilder setOwner(String owner) {
        this.owner = owner;
        return this;
    }

    Playlist build() {
        Playlist playlist = new Playlist(name, type, owner);
        // Modes are set before any item is added; in SHUFFLE the order is made later, on the first
        // step.
        playlist.setPlaylistMode(playlistMode);
        playlist.setRepeatMode(repeatMode);
        if (context != null) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(R.array.Audio150265_track_files);
            String[] titles = res.getStringArray(R.array.Audio150265_track_titles);
            String[] descriptions = res.getStringArray(R.array.Audio150265_track_descriptions);
            String[] types = res.getStringArray(R.array.Audio150265_track_types);
            // The four arrays are read at the same index up to files.length, so titles,
            // descriptions and types need at least as many entries, or build throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length; i++) {
                playlist.add(new AudioItem(TrackType.fromName(types[i]), files[i], titles[i], "", "", "",
                        descriptions[i]));
            }
        }
        return playlist;
    }
}

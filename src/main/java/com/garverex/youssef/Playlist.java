/*
 * Holds an ordered list of AudioItems with a current index, and steps through them in list or
 * shuffled order under a repeat mode. previous and advance both go through step, which asks
 * playOrder for the order of item indexes and moves currentIndex one place in it. The shuffled
 * order is built lazily and rebuilt whenever its size no longer matches the items. Identity (name
 * and owner), matching tracks and matching play order are three separate comparisons.
 */
package com.garverex.youssef;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Index -1 means no current track.
final class Playlist {
    private final String name;
    private final PlaylistType type;
    private final String owner;
    private final List<AudioItem> items = new ArrayList<>();
    // Play order for SHUFFLE, made by shuffle(); SEQUENTIAL plays the items as listed.
    private List<Integer> shuffled;
    private int currentIndex = -1;
    private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private PlayerState playerState = PlayerState.Stopped;

    Playlist(String name, PlaylistType type, String owner) {
        this.name = name;
        this.type = type;
        this.owner = owner;
    }

    void add(AudioItem item) {
        items.add(item);
    }

    String getName() {
        return name;
    }

    String getOwner() {
        return owner;
    }

    PlaylistType getType() {
        return type;
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getUriAt(int index) {
        return isValidIndex(index) ? items.get(index).getUri() : null;
    }

    // Asset paths are relative to this folder: "Audio150265/x" gives "Audio150265".
    String getFolder() {
        // Splits at the last slash, so a/b/c gives a/b, and a name with no slash gives an empty
        // folder.
        int slash = name.lastIndexOf('/');
        return slash < 0 ? "" : name.substring(0, slash);
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        // The index is not checked; in step and getCurrentItem, an out-of-range value acts as no
        // current track.
        currentIndex = index;
    }

    boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares by reference, so an equal but distinct AudioItem is not found; indexOfUri
            // compares URIs instead.
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getUri().equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    boolean previous() {
        // MANUAL, so going back always moves, even under ONE_TRACK repeat.
        return step(-1, TrackAdvance.MANUAL);
    }

    boolean advance(TrackAdvance how) {
        return step(1, how);
    }

    // Moves one place in play order. Only ALL_TRACKS wraps at either end; a track's own end
    // with ONE_TRACK plays it again.
    private boolean step(int direction, TrackAdvance how) {
        int n = items.size();
        if (n == 0) {
            return false;
        }
        // Returning true without moving leaves currentIndex as it is; this needs a valid current
        // track, otherwise ONE_TRACK falls through to a normal step.
        if (how == TrackAdvance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> order = playOrder();
        // pos is a place in play order, not an item index; with order [2,0,3,1] and current item
        // 0, forward gives pos 2 and item 3. With no valid current track, forward starts at the
        // first place and backward at the last.
        int pos = isValidIndex(currentIndex) ? order.indexOf(currentIndex) + direction : (direction > 0 ? 0 : n - 1);
        if (pos < 0 || pos >= n) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            // Wrap-around: with n 4, pos 4 becomes 0 and pos -1 becomes 3.
            pos = (pos + n) % n;
        }
        currentIndex = order.get(pos);
        return true;
    }

    private List<Integer> playOrder() {
        if (playlistMode == PlaylistMode.SHUFFLE) {
            // A playlist built or loaded in SHUFFLE mode has no order yet.
            if (shuffled == null || shuffled.size() != items.size()) {
                shuffle();
            }
            return shuffled;
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    void setPlaylistMode(PlaylistMode mode) {
        // Changing mode leaves any shuffled order in place, and going back to SHUFFLE reuses it
        // while the size still matches.
        playlistMode = mode;
    }

    PlaylistMode getPlaylistMode() {
        return playlistMode;
    }

    // The current track leads the new order, so every other track still follows it.
    void shuffle() {
        shuffled = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            shuffled.add(i);
        }
        // Example: five items, current 2, shuffled [3,0,2,4,1] becomes [2,3,0,4,1].
        Collections.shuffle(shuffled);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf selects remove(Object), which removes the value; remove(int) would
            // remove by position.
            shuffled.remove(Integer.valueOf(currentIndex));
            shuffled.add(0, currentIndex);
        }
    }

    void setRepeatMode(RepeatMode mode) {
        repeatMode = mode;
    }

    RepeatMode getRepeatMode() {
        return repeatMode;
    }

    void setPlayerState(PlayerState state) {
        playerState = state;
    }

    PlayerState getPlayerState() {
        return playerState;
    }

    // Same playlist identity, whatever its items: a reload or re-expand of one playlist.
    boolean isSameAs(Playlist other) {
        return other != null && name.equals(other.name) && owner.equals(other.owner);
    }

    // Same playlist with the same tracks in the same list order.
    boolean matches(Playlist other) {
        if (!isSameAs(other) || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).getUri().equals(other.items.get(i).getUri())) {
                return false;
            }
        }
        return true;
    }

    // Matching tracks that also play in the same order, so a shuffle need not be redone.
    boolean isSyncedWith(Playlist other) {
        // playOrder may build a shuffled order on either playlist as a side effect of this check.
        return matches(other) && playOrder().equals(other.playOrder());
    }

    // Playlists keep no shared state between syncs, so there is nothing to reset.
    static void prepareSync() {
    }

    // Expandable when a track entry is itself a playlist file the manager must read.
    static boolean isExpandable(Context context) {
        // True if any configured track type names a playlist file; the context is used only to
        // read that array.
        for (String type : context.getResources().getStringArray(R.array.Audio150265_track_types)) {
            if (TrackType.fromName(type) == TrackType.PLAYLIST_FILE) {
                return true;
            }
        }
        return false;
    }
}

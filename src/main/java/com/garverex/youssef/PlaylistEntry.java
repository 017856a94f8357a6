/*
 * Mutable record for one playlist entry built by a PlaylistParser. Title, artist, album and path
 * start as empty strings and items as an empty list, so a fresh entry has no null fields.
 */
package com.garverex.youssef;

import java.util.ArrayList;
import java.util.List;

final class PlaylistEntry {
    final PlaylistParser owner;
    String title;
    String artist = "";
    String album = "";
    String path = "";
    List items = new ArrayList();

    private PlaylistEntry(PlaylistParser owner) {
        this.owner = owner;
        this.title = "";
    }

    PlaylistEntry(PlaylistParser owner, byte ignored) {
        this(owner);
    }
}

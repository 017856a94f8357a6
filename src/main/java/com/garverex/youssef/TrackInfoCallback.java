/*
 * Copies the loaded tags into Audio150265's track info fields, clears the pending fetch, then
 * removes dialog 3 and shows dialog 2.
 */
package com.garverex.youssef;

// Shows the tags of an asset or remote file in the info dialog; called on the main thread.
final class TrackInfoCallback implements MetadataListener {
    private final Audio150265 audio;
    private final AudioItem item;

    TrackInfoCallback(Audio150265 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onMetadataLoaded(AudioMetadata metadata) {
        // Only the title falls back to the item's own text; a missing artist, album or year stays
        // null.
        audio.trackInfoTitle = metadata.title != null ? metadata.title : item.getTitle();
        audio.trackInfoArtist = metadata.artist;
        audio.trackInfoAlbum = metadata.album;
        audio.trackInfoYear = metadata.year;
        // A file has no stream section; clearing it hides what an earlier stream left.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        // Cleared before the dialogs change, so a later cancel finds no task to stop and no track
        // to drop.
        audio.pendingMetadataTask = null;
        audio.pendingTrackItem = null;
        audio.removeDialog(3);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}

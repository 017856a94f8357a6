/*
 * Shows the info dialog for its item whether or not the fetch worked; a failed fetch first records
 * the item's URI in lastHtml and then gets empty metadata.
 */
package com.garverex.youssef;

// Hands a live stream's status to the info dialog.
final class MetadataCallback {
    private final Audio150265 audio;
    private final AudioItem item;

    MetadataCallback(Audio150265 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    // null: the status page could not be read or parsed.
    void onMetadataLoaded(TrackMetadata metadata) {
        if (metadata == null) {
            // Remembered (and saved as "LastBad7Html") so isNewHtml skips this page next time.
            audio.lastHtml = item.getUri();
            metadata = TrackMetadata.empty();
        }
        audio.showTrackInfo(item, metadata);
    }
}

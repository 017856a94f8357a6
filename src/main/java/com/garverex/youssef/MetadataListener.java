/*
 * Callback handed an AudioMetadata once it has been loaded.
 */
package com.garverex.youssef;

interface MetadataListener {
    void onMetadataLoaded(AudioMetadata metadata);
}

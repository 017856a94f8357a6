/*
 * Collects tags one by one for an AudioMetadata. Each setter returns the builder so calls chain, a
 * tag never set stays null, and build makes a new object on every call, so one builder can build
 * several.
 */
package com.garverex.youssef;

final class AudioMetadataBuilder {
    private String title;
    private String artist;
    private String album;
    private String year;
    private String duration;
    private String genre;

    AudioMetadataBuilder title(String title) {
        this.title = title;
        return this;
    }

    AudioMetadataBuilder artist(String artist) {
        this.artist = artist;
        return this;
    }

    AudioMetadataBuilder album(String album) {
        this.album = album;
        return this;
    }

    AudioMetadataBuilder year(String year) {
        this.year = year;
        return this;
    }

    AudioMetadataBuilder duration(String duration) {
        this.duration = duration;
        return this;
    }

    AudioMetadataBuilder genre(String genre) {
        this.genre = genre;
        return this;
    }

    AudioMetadata build() {
        return new AudioMetadata(title, artist, album, year, duration, genre);
    }
}

/*
 * Value holder for the tags read from an audio file; empty() returns one shared instance whose
 * tags are all null, since its builder sets none.
 */
package com.garverex.youssef;

// Tags of a file; a tag the file lacks is null.
final class AudioMetadata {
    private static final AudioMetadata EMPTY = new AudioMetadataBuilder().build();

    final String title;
    final String artist;
    final String album;
    final String year;
    final String duration;
    final String genre;

    AudioMetadata(String title, String artist, String album, String year, String duration, String genre) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.duration = duration;
        this.genre = genre;
    }

    static AudioMetadata empty() {
        return EMPTY;
    }
}

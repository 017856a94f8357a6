/*
 * Turns an M3U text stream into a PlaylistEntry for the file, whose items are track entries.
 * Metadata lines fill a pending track. Each plain path line completes that track, adds it and
 * starts a new one, so tags after the last path are dropped.
 */
package com.garverex.youssef;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads an extended M3U file: "#EXTINF:seconds,Artist - Title" and an optional "#EXTALB:Album"
 * describe the path on the next plain line. Other # lines are ignored.
 */
final class PlaylistParser {

    // The returned entry stands for the file itself; its items are the tracks in file order.
    PlaylistEntry parse(String path, InputStream in) throws IOException {
        PlaylistEntry file = new PlaylistEntry(this, (byte) 0);
        file.path = path;
        PlaylistEntry track = new PlaylistEntry(this, (byte) 0);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            line = line.trim();
            if (line.startsWith("#EXTINF:")) {
                // Takes everything after the first comma, and the first " - " splits artist from
                // title: 215,A - B - C gives artist A and title B - C, while text without a dash
                // sets only the title.
                String text = line.substring(line.indexOf(',') + 1).trim();
                int dash = text.indexOf(" - ");
                if (dash >= 0) {
                    track.artist = text.substring(0, dash).trim();
                    text = text.substring(dash + 3).trim();
                }
                track.title = text;
            } else if (line.startsWith("#EXTALB:")) {
                track.album = line.substring(8).trim();
            } else if (line.length() > 0 && !line.startsWith("#")) {
                track.path = line;
                file.items.add(track);
                track = new PlaylistEntry(this, (byte) 0);
            }
        }
        return file;
    }
}

/*
 * Keeps one playlist in static fields and works on it with three commands: LOAD reads it from a
 * JSON file in the app's files directory if that file is fresh enough, EXPAND appends items named
 * by four parallel string-array resources, and SAVE writes it back as JSON. Each command first
 * sets status to its running value, then finish sets the end value and sends a broadcast named
 * after the result. An EXPAND can chain a SAVE of the same playlist when the intent asks for it.
 */
package com.garverex.youssef;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.IBinder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Loads, expands and saves the playlist, answering each intent with a broadcast. The work is
 * small and runs in onStartCommand, so a request is finished before the next one starts.
 */
public final class Audio150265_PlaylistManager extends Service {
    private static final String ACTION = "com.garverex.youssef.Audio150265.PlaylistManager.action.";
    private static final String BROADCAST = "com.garverex.youssef.Audio150265.PlaylistManager.broadcast.";
    private static final String EXTRA = "com.garverex.youssef.PlaylistManager.extra.";

    // Static hand-over: callers set the playlist before sending EXPAND or SAVE, and read it
    // after PLAYLIST_LOADED or PLAYLIST_EXPANDED.
    private static Playlist playlist;
    /**
     * Starts at NONE; after a command it keeps that command's end value, such as LOADED or
     * ERROR_SAVING, until the next command starts.
     */
    private static PlaylistStatus status = PlaylistStatus.NONE;

    static void setPlaylist(Playlist p) {
        playlist = p;
    }

    static Playlist getPlaylist() {
        return playlist;
    }

    static PlaylistStatus getStatus(Context context) {
        return status;
    }

    static boolean isRunning(Context context) {
        return status == PlaylistStatus.LOADING || isExpanding(context) || isSaving(context);
    }

    static boolean isExpanding(Context context) {
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(Context context) {
        return status == PlaylistStatus.SAVING;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if ((ACTION + "LOAD").equals(action)) {
            load(intent);
        } else if ((ACTION + "EXPAND").equals(action)) {
            expand(intent);
        } else if ((ACTION + "SAVE").equals(action)) {
            save(intent.getStringExtra(EXTRA + "FILENAME"));
        }
        // Stops only if no newer start request has arrived since this one, so a command queued
        // behind this one is not cut off.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private void load(Intent intent) {
        status = PlaylistStatus.LOADING;
        File file = new File(getFilesDir(), intent.getStringExtra(EXTRA + "FILENAME"));
        // Without a MAX_AGE_MILLISECS extra the limit is 0, so a file saved in the past counts as
        // stale.
        long maxAge = intent.getLongExtra(EXTRA + "MAX_AGE_MILLISECS", 0);
        // A missing, stale or unreadable file all mean the caller should expand instead.
        if (file.exists() && System.currentTimeMillis() - file.lastModified() < maxAge) {
            // Example: a file saved 10 minutes ago is read under a one-hour limit, but not under a
            // 5-minute limit.
            try (InputStream in = new FileInputStream(file)) {
                // The shared playlist is replaced only once the whole file has parsed; malformed
                // JSON or a missing key throws before the assignment, so the old playlist stays.
                playlist = fromJson(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
                finish(PlaylistStatus.LOADED, "PLAYLIST_LOADED");
                return;
            } catch (IOException | JSONException e) {
                // falls through to NOT_LOADED
            }
        }
        finish(PlaylistStatus.NOT_LOADED, "PLAYLIST_NOT_LOADED");
    }

    private void expand(Intent intent) {
        status = PlaylistStatus.EXPANDING;
        // Items are appended to the playlist already set, without clearing it; a null playlist
        // throws at first use and ends as ERROR_EXPANDING.
        Playlist target = playlist;
        Resources res = getResources();
        try {
            // Entry i of each of the four arrays describes one file; a missing extra gives
            // resource id 0, which getStringArray rejects with a RuntimeException caught below.
            String[] files = res.getStringArray(intent.getIntExtra(EXTRA + "FILES_RES_ID", 0));
            String[] titles = res.getStringArray(intent.getIntExtra(EXTRA + "TITLES_RES_ID", 0));
            String[] descriptions = res.getStringArray(intent.getIntExtra(EXTRA + "DESCRIPTIONS_RES_ID", 0));
            String[] types = res.getStringArray(intent.getIntExtra(EXTRA + "TRACK_TYPES_RES_ID", 0));
            PlaylistParser parser = new PlaylistParser();
            for (int i = 0; i < files.length; i++) {
                TrackType type = TrackType.fromName(types[i]);
                if (type != TrackType.PLAYLIST_FILE) {
                    target.add(new AudioItem(type, files[i], titles[i], "", "", "", descriptions[i]));
                    continue;
                }
                // The file's tracks take its place; they share its description.
                try (InputStream in = getAssets().open(target.getFolder() + "/" + files[i])) {
                    for (Object o : parser.parse(files[i], in).items) {
                        PlaylistEntry e = (PlaylistEntry) o;
                        // Any path starting with http, https included, becomes a remote file, and
                        // every other path an asset; expanded tracks get an empty year.
                        TrackType t = e.path.startsWith("http") ? TrackType.REMOTE_FILE : TrackType.ASSET;
                        target.add(new AudioItem(t, e.path, e.title, e.artist, e.album, "", descriptions[i]));
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            finish(PlaylistStatus.ERROR_EXPANDING, "ERROR");
            return;
        }
        // EXPANDED is broadcast before the optional save, so listeners get PLAYLIST_EXPANDED and
        // then PLAYLIST_SAVED or ERROR as separate broadcasts.
        finish(PlaylistStatus.EXPANDED, "PLAYLIST_EXPANDED");
        if (intent.getBooleanExtra(EXTRA + "SAVE_AFTER_EXPANDING", false)) {
            save(intent.getStringExtra(EXTRA + "FILENAME"));
        }
    }

    private void save(String filename) {
        status = PlaylistStatus.SAVING;
        try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
            out.write(toJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException | RuntimeException e) {
            finish(PlaylistStatus.ERROR_SAVING, "ERROR");
            return;
        }
        finish(PlaylistStatus.SAVED, "PLAYLIST_SAVED");
    }

    /**
     * The single exit of every command: status is set before the broadcast, so a receiver that
     * calls getStatus sees the new value, and setPackage keeps the broadcast inside this app.
     */
    private void finish(PlaylistStatus newStatus, String broadcast) {
        status = newStatus;
        Intent intent = new Intent(BROADCAST + broadcast);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA + "STATUS", newStatus.name());
        sendBroadcast(intent);
    }

    private static JSONObject toJson(Playlist p) throws JSONException {
        JSONArray items = new JSONArray();
        for (int i = 0; i < p.size(); i++) {
            AudioItem item = p.getItem(i);
            items.put(new JSONObject().put("type", item.getTrackType().name()).put("uri", item.getUri())
                    .put("title", item.getTitle()).put("artist", item.getArtist()).put("album", item.getAlbum())
                    .put("year", item.getYear()).put("description", item.getDescription()));
        }
        return new JSONObject().put("name", p.getName()).put("type", p.getType().name())
                .put("owner", p.getOwner()).put("current", p.getCurrentIndex()).put("items", items);
    }

    /**
     * Every key is required, since getString and getInt throw on a missing one; the current index
     * is set after all items are added, when it can point at one of them.
     */
    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist p = new Playlist(json.getString("name"), PlaylistType.valueOf(json.getString("type")),
                json.getString("owner"));
        JSONArray items = json.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject o = items.getJSONObject(i);
            p.add(new AudioItem(TrackType.valueOf(o.getString("type")), o.getString("uri"), o.getString("title"),
                    o.getString("artist"), o.getString("album"), o.getString("year"), o.getString("description")));
        }
        p.setCurrentIndex(json.getInt("current"));
        return p;
    }
}

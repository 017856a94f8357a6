/*
 * Tests of playlist loading and saving and of Playlist ordering. Launching the activity must list
 * the rows of the bundled playlist file and write a JSON copy to the files directory. A subclass
 * rewrites the track-types array so that onCreate builds the playlist from resources, showing the
 * saved shuffle and repeat modes. Audio150265_PlaylistManager is driven by SAVE and LOAD intents
 * and read through its static getters. The remaining tests call advance, previous and shuffle on
 * playlists built by the playlist helper and trace the current index by hand.
 */
package com.garverex.youssef;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Action prefix; the tests append SAVE or LOAD to form the manager's intent actions.
     */
    private static final String MANAGER = "com.garverex.youssef.Audio150265.PlaylistManager.action.";
    /**
     * Extra-key prefix; the tests append FILENAME or MAX_AGE_MILLISECS to it.
     */
    private static final String EXTRA = "com.garverex.youssef.PlaylistManager.extra.";

    @Test
    public void startListsThePlaylistFileExpandedInPlace() {
        Audio150265 audio = Device.launch();
        ListAdapter rows = audio.getListAdapter();
        // The four titles, in the order the playlist file gives them.
        String[] titles = {"Morning Bell", "Low Hum", "Rising Sweep", "Soft Chime"};
        assertEquals(titles.length, rows.getCount());
        for (int i = 0; i < titles.length; i++) {
            View row = rows.getView(i, null, audio.getListView());
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.track_row_title)).getText().toString());
        }
        // Row 2's description and artist also come from the playlist file, not from the row
        // arrays.
        View row = rows.getView(2, null, audio.getListView());
        assertEquals("Tones from the playlist file",
                ((TextView) row.findViewById(R.id.track_row_description)).getText().toString());
        assertEquals("Youssef", ((AudioItem) rows.getItem(2)).getArtist());
        assertTrue(new File(audio.getFilesDir(), "Audio150265_playlist.json").exists());
    }

    // Track arrays of asset rows only, so onCreate builds the playlist itself.
    public static class AssetRowsOnly extends Audio150265 {
        /**
         * Built once and cached, so every getResources call returns the same wrapper.
         */
        private Resources assetRows;

        @Override
        public Resources getResources() {
            Resources base = super.getResources();
            if (assetRows == null) {
                assetRows = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public String[] getStringArray(int id) {
                        String[] values = super.getStringArray(id);
                        // Only the track-types array is rewritten, so every row becomes an asset
                        // row; titles and the other arrays pass through unchanged.
                        if (id == R.array.Audio150265_track_types) {
                            Arrays.fill(values, "asset");
                        }
                        return values;
                    }
                };
            }
            return assetRows;
        }
    }

    @Test
    public void builtPlaylistShowsTheSavedModes() {
        Application app = RuntimeEnvironment.getApplication();
        // The activity's preferences file and keys, seeded before launch so that the built
        // playlist takes these modes, which the test then reads back from the indicator drawables.
        app.getSharedPreferences("com.garverex.youssef.AudioActivity", 0).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ALL_TRACKS").commit();
        Device.service(AudioService.class);
        Device.service(AudioCacheService.class);
        Audio150265 audio = Robolectric.buildActivity(AssetRowsOnly.class).setup().get();
        Device.pump();
        // The resource arrays hold three rows, unlike the four in the playlist file.
        assertEquals(3, audio.playlist.size());
        assertEquals(R.drawable.ic_indicator_shuffle_on, shadowOf(((ImageView) audio.findViewById(R.id.indicator_shuffle))
                .getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_indicator_repeat_all, shadowOf(((ImageView) audio.findViewById(R.id.indicator_repeat))
                .getDrawable()).getCreatedFromResId());
    }

    @Test
    public void loadReadsOnlyAFileYoungerThanMaxAge() {
        Application app = RuntimeEnvironment.getApplication();
        // Saves a playlist with its current index set to 1 through the manager's SAVE intent, then
        // clears the static playlist so that LOAD must read the file back.
        Playlist saved = new PlaylistBuilder(app).setName("Audio150265/p").setContext(app).setOwner("o").build();
        saved.setCurrentIndex(1);
        Audio150265_PlaylistManager.setPlaylist(saved);
        app.startService(new Intent(MANAGER + "SAVE", null, app, Audio150265_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "t.json"));
        Device.pump();
        Audio150265_PlaylistManager.setPlaylist(null);

        // The file was written just now, well within 60000 ms, so it loads with the same tracks
        // and current index 1.
        load(app, 60000);
        assertEquals(PlaylistStatus.LOADED, Audio150265_PlaylistManager.getStatus(app));
        Playlist loaded = Audio150265_PlaylistManager.getPlaylist();
        assertTrue(loaded.matches(saved));
        assertEquals(1, loaded.getCurrentIndex());

        // The file is backdated by 120000 ms, twice the 60000 ms limit, so the same LOAD now
        // leaves the status NOT_LOADED.
        assertTrue(new File(app.getFilesDir(), "t.json").setLastModified(System.currentTimeMillis() - 120000));
        load(app, 60000);
        assertEquals(PlaylistStatus.NOT_LOADED, Audio150265_PlaylistManager.getStatus(app));
    }

    private static void load(Application app, long maxAge) {
        app.startService(new Intent(MANAGER + "LOAD", null, app, Audio150265_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "t.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
        Device.pump();
    }

    /**
     * n asset items t0.wav to t(n-1).wav; the playlist name is always the same, so only the owner
     * and the track count differ between calls.
     */
    private static Playlist playlist(String owner, int n) {
        Playlist p = new Playlist("Audio150265/p", PlaylistType.AUTOMATIC, owner);
        for (int i = 0; i < n; i++) {
            p.add(new AudioItem(TrackType.ASSET, "t" + i + ".wav", "T" + i, null, null, null, null));
        }
        return p;
    }

    @Test
    public void sequentialOrderFollowsRepeatMode() {
        Playlist p = playlist("o", 3);
        // On a new playlist a manual advance lands on row 0.
        assertTrue(p.advance(TrackAdvance.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        // With repeat OFF an automatic advance from the last row, 2, fails and the index stays at
        // 2.
        assertFalse(p.advance(TrackAdvance.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());

        p.setRepeatMode(RepeatMode.ONE_TRACK);
        // ONE_TRACK repeats row 2 on an automatic advance, but a manual advance from the last row
        // still fails.
        assertTrue(p.advance(TrackAdvance.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        assertFalse(p.advance(TrackAdvance.MANUAL));

        p.setRepeatMode(RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps 2 to 0 going forward and 0 back to 2 going backward.
        assertTrue(p.advance(TrackAdvance.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());

        p.setRepeatMode(RepeatMode.OFF);
        p.setCurrentIndex(0);
        // Under OFF, previous from row 0 fails and the index stays at 0.
        assertFalse(p.previous());
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryOtherTrackOnceAfterTheCurrentOne() {
        Playlist p = playlist("o", 6);
        p.setPlaylistMode(PlaylistMode.SHUFFLE);
        p.setCurrentIndex(3);
        // Shuffling reorders tracks but keeps their set, so matches still holds against a
        // sequential playlist while isSyncedWith does not.
        p.shuffle();
        Playlist sequential = playlist("o", 6);
        assertTrue(sequential.matches(p));
        assertFalse(sequential.isSyncedWith(p));
        assertTrue(p.isSyncedWith(p));

        Set<Integer> played = new HashSet<>();
        // Set.add returns false on a repeat, so every automatic advance must land on a track not
        // yet visited; the loop ends when advance returns false.
        while (p.advance(TrackAdvance.AUTOMATIC)) {
            assertTrue(played.add(p.getCurrentIndex()));
        }
        // Six tracks minus the current one, 3, gives exactly five visits, and 3 itself is never
        // revisited.
        assertEquals(5, played.size());
        assertFalse(played.contains(3));
    }

    @Test
    public void matchesNeedsTheSameTracksWhereIsSameAsDoesNot() {
        Playlist p = playlist("o", 3);
        // isSameAs holds for three tracks against two when the owner matches, while matches also
        // needs the same tracks; a different owner fails both.
        assertTrue(p.isSameAs(playlist("o", 2)));
        assertFalse(p.matches(playlist("o", 2)));
        assertFalse(p.isSameAs(playlist("other", 3)));
        assertFalse(p.matches(playlist("other", 3)));
    }
}

/*
 * Tests of the track-info dialog opened from a row's context menu, group 6. Opening first shows a
 * ProgressDialog; the info dialog follows once activity.showingTrackInfo is true, and its fields
 * are read from the activity. A local HttpServer plays a stream server's status page at /7.html,
 * counting requests in hits and serving page, or a 404 when page is null. Remote-file tags come
 * from ShadowMediaMetadataRetriever, so no real fetch happens for them. The tests cover asset
 * rows, a remote file across recreation, a missing asset, a parsed status page and a failed status
 * page that is not requested again.
 */
package com.garverex.youssef;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.widget.ScrollView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Counts requests to the status page, so a test can tell whether the activity asked for it
     * again.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Volatile because the server's handler thread reads it while the test thread sets it.
     */
    private volatile String page;
    private HttpServer server;
    private Audio150265 activity;

    @Before
    public void setUp() throws Exception {
        // A stream server's status page; a null page answers 404.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            hits.incrementAndGet();
            byte[] body = page == null ? new byte[0] : page.getBytes(StandardCharsets.UTF_8);
            // A length of -1 sends no body with the 404; writing the empty array then adds
            // nothing.
            exchange.sendResponseHeaders(page == null ? 404 : 200, page == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        Device.setUp();
        activity = Device.launch();
        assertTrue(Device.await(() -> activity.playlist != null));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    // Context menu "Track info" on a playlist row: progress first, then the info dialog.
    private void select(int index) {
        RoboMenuItem menuItem = new RoboMenuItem(index);
        // Group 6 selects track info; the item id is the row.
        menuItem.setGroupId(6);
        activity.onContextItemSelected(menuItem);
    }

    private AlertDialog trackInfo(int index) {
        select(index);
        // The progress dialog must be the latest dialog right after selection, before the info
        // dialog replaces it.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(Device.await(() -> activity.showingTrackInfo));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing() && !(dialog instanceof ProgressDialog));
        return (AlertDialog) dialog;
    }

    private int add(AudioItem item) {
        activity.playlist.add(item);
        return activity.playlist.size() - 1;
    }

    private String stream() {
        // The stream's URL on the test server's port; the status page the activity requests is the
        // /7.html context on the same host.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    @Test
    public void assetRowShowsTitleAndDescriptionAndOkCloses() {
        int index = 0;
        while (!activity.playlist.getItem(index).isAsset()) {
            index++;
        }
        AudioItem item = activity.playlist.getItem(index);
        AlertDialog dialog = trackInfo(index);
        TextView title = dialog.findViewById(R.id.title_text);
        assertEquals(item.getTitle(), title.getText().toString());
        assertEquals(item.getDescription(), activity.trackInfoDescription);

        // The positive button closes the dialog and clears showingTrackInfo.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.pump();
        assertFalse(dialog.isShowing());
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void remoteFileShowsItsTagsAndSurvivesRotation() {
        // Port 1 on loopback: the tags come from the shadow retriever keyed by this URI, so
        // nothing is fetched.
        String uri = "http://127.0.0.1:1/song.mp3";
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // Two hundred lines, enough to make the scroll view scrollable to 300.
        String about = "About\n".repeat(200);
        ScrollView scroll = trackInfo(add(new AudioItem(TrackType.REMOTE_FILE, uri, "Song", "", "", "", about)))
                .findViewById(R.id.scrollview);
        assertEquals("Song", activity.trackInfoTitle);
        assertEquals("Band", activity.trackInfoArtist);
        // No album tag was registered, so the album stays null.
        assertNull(activity.trackInfoAlbum);
        assertEquals("1999", activity.trackInfoYear);
        scroll.scrollTo(0, 300);
        assertEquals(300, scroll.getScrollY());

        Device.controller.recreate();
        activity = Device.controller.get();
        // Robolectric's activity keeps no managed dialogs across recreation: do the framework's restore.
        activity.showDialog(2);
        Device.pump();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Band", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        // The restored dialog keeps both the artist and the scroll position of 300.
        assertEquals(300, ((ScrollView) dialog.findViewById(R.id.scrollview)).getScrollY());
    }

    @Test
    public void missingAssetToastsItsTitle() {
        select(add(new AudioItem(TrackType.ASSET, "no_such_file.mp3", "Ghost", "", "", "", "")));
        Device.pump();
        // An asset that cannot be opened gives a toast containing the row's title and no info
        // dialog.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Ghost"));
        // Robolectric's removeDialog only forgets the dialog.
        assertNull(shadowOf(activity).getDialogById(3));
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void liveStreamShowsStatusPage() {
        // The body's comma-separated fields give current listeners 3 of 5, status online, peak 7,
        // max 100, bitrate 128, and the song "Tune, live", whose own comma is kept because it is
        // taken as the rest after the sixth comma.
        page = "<html><head></head><body>3,1,7,100,5,128,Tune, live</body></html>";
        trackInfo(add(new AudioItem(TrackType.LIVE_STREAM, stream(), "Radio", "", "", "", "")));
        String nl = System.getProperty("line.separator");
        // The title is the row name, a blank line, then the song from the status page.
        assertEquals("Radio" + nl + nl + "Tune, live", activity.trackInfoTitle);
        assertEquals(activity.getString(R.string.metadata_status_online) + nl
                + activity.getString(R.string.metadata_current_listeners, 3, 5) + nl
                + activity.getString(R.string.metadata_peak_listeners, 7) + nl
                + activity.getString(R.string.metadata_max_listeners, 100) + nl
                + activity.getString(R.string.metadata_bitrate, 128), activity.trackInfoShoutcast);
    }

    @Test
    public void failedStatusPageIsRememberedAndNotAskedAgain() {
        int index = add(new AudioItem(TrackType.LIVE_STREAM, stream(), "Radio", "", "", "", ""));
        AlertDialog dialog = trackInfo(index);
        // page is null, so the single request got a 404; lastHtml holds the stream URL whose
        // status request failed.
        assertEquals(1, hits.get());
        assertEquals(stream(), activity.lastHtml);

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.pump();
        trackInfo(index);
        // Reopening the same row does not request the status page again: hits is still 1.
        assertEquals(1, hits.get());
    }
}

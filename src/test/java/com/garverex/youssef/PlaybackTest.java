/*
 * Drives Audio150265 and its bound AudioService through taps, button clicks, menu items and
 * service intents under Robolectric. Elapsed playback is simulated by idling the main looper.
 * setUp waits until both the activity's playlist and its service reference exist, because the
 * tests read state from both. assertPlaying is the shared check that the service state, the title,
 * the play and pause buttons, and the seek bar all agree. The seek bar moves one step per second
 * and ends at 3, so idling 3000 ms runs a track to its end and the repeat-mode and track-change
 * tests rely on that.
 */
package com.garverex.youssef;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private Audio150265 a;
    private AudioService s;

    @Before
    public void setUp() {
        Device.setUp();
        a = Device.launch();
        // Loading the playlist and binding the service complete after launch returns, so the test
        // polls with await instead of reading them at once.
        assertTrue(Device.await(() -> a.playlist != null && a.audioService != null));
        s = a.audioService;
    }

    private void tap(int row) {
        ListView list = a.getListView();
        // The row number is passed as the view, the position and the id alike, so the activity's
        // item-click handling sees a consistent row.
        list.performItemClick(list.getChildAt(row), row, row);
        Device.pump();
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        Device.pump();
    }

    private static void idle(long ms) {
        // idleFor advances the main looper's clock and runs the tasks that fall due, such as
        // progress updates; pump then lets any follow-up work finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Device.pump();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private void assertPlaying(int index) {
        assertTrue(s.isPlaying());
        assertEquals(index, s.getPlaylist().getCurrentIndex());
        AudioItem item = s.getPlaylist().getItem(index);
        assertTrue(text(R.id.track_title).startsWith(item.getTitle()));
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.play).getVisibility());
        // A max of 3 matches the 3000 ms idles elsewhere that finish a track.
        assertEquals(3, a.seekBar.getMax());
    }

    @Test
    public void rowPlaysAndControlsFollow() {
        tap(1);
        assertPlaying(1);
        AudioItem item = s.getCurrentItem();
        assertEquals(item.getTitle() + " - " + item.getArtist(), text(R.id.track_title));
        // One second of playback gives progress 1 and the label "0:01"; the seek bar counts whole
        // seconds.
        idle(1000);
        assertEquals(1, a.seekBar.getProgress());
        assertEquals("0:01", text(R.id.time_current));

        click(R.id.pause);
        assertEquals(PlayerState.Paused, s.getPlayerState());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        // After a second in the paused state the current-time view is hidden; resuming must show
        // it again and keep the position at 1.
        idle(1000);
        assertEquals(View.INVISIBLE, a.timeCurrentView.getVisibility());
        click(R.id.play);
        assertPlaying(1);
        assertEquals(1, s.getPosition());
        assertEquals(View.VISIBLE, a.timeCurrentView.getVisibility());

        click(R.id.next);
        assertPlaying(2);
        click(R.id.prev);
        assertPlaying(1);

        // Calls the listener with fromUser true, as a drag would, and expects the service to seek
        // to 2 and the label to read "0:02".
        shadowOf(a.seekBar).getOnSeekBarChangeListener().onProgressChanged(a.seekBar, 2, true);
        Device.pump();
        assertEquals(2, s.getPosition());
        assertEquals("0:02", text(R.id.time_current));

        // Stop is reached only through the options menu, so the test builds a menu item carrying
        // R.id.stop.
        a.onOptionsItemSelected(new ActionMenuItem(a, 0, R.id.stop, 0, 0, "stop"));
        Device.pump();
        assertTrue(s.isStopped());
        assertEquals(0, a.seekBar.getProgress());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void reopenedActivityShowsRunningTrack() {
        tap(2);
        // The activity is destroyed while the service keeps playing row 2, and the new activity
        // must pick that track up from the service.
        Device.controller.pause().stop().destroy();
        a = Device.launch();
        assertTrue(Device.await(() -> a.playlist != null && a.audioService != null));
        assertPlaying(2);
    }

    @Test
    public void returnAfterTheTrackChangedFollowsTheServiceTrack() {
        tap(0);
        // Leaves the activity stopped while row 0 plays, then idles 3000 ms so the track ends and
        // the service moves on to row 1 with no visible UI.
        Device.controller.pause().stop();
        Device.pump();
        idle(3000);
        assertEquals(1, s.getPlaylist().getCurrentIndex());
        Playlist before = a.playlist;
        Device.controller.restart().start().resume();
        // On return the activity must replace its playlist object with the service's copy; a
        // changed reference is the signal that this has happened.
        assertTrue(Device.await(() -> a.playlist != before));
        assertPlaying(1);
        // Row 0 no longer shows a state icon once the service has moved to row 1.
        assertNull(((ImageView) a.getListAdapter().getView(0, null, a.getListView())
                .findViewById(R.id.track_state)).getDrawable());
        // Next goes from the service's index 1 to 2, which shows the activity followed the service
        // rather than its old row 0.
        click(R.id.next);
        assertPlaying(2);
    }

    @Test
    public void gotoCurrentTrackShowsThePlayingRow() {
        ActionMenuItem gotoCurrent = new ActionMenuItem(a, 0, R.id.goto_current_track, 0, 0, "go");
        a.onOptionsItemSelected(gotoCurrent);
        // With nothing playing, the go-to-current item only shows a toast.
        assertEquals(a.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        int last = a.playlist.size() - 1;
        tap(last);
        // The selection is moved away first, so landing on the last row proves that the menu item
        // moved it.
        a.getListView().setSelection(0);
        a.onOptionsItemSelected(gotoCurrent);
        assertNull(ShadowToast.getLatestToast());
        assertEquals(last, a.getListView().getSelectedItemPosition());
    }

    @Test
    public void trackEndFollowsRepeatMode() {
        int last = a.playlist.size() - 1;
        // The first click on the repeat box selects ONE_TRACK; each later click moves on to the
        // next mode.
        click(R.id.indicator_repeat_box);
        assertEquals(RepeatMode.ONE_TRACK, s.getRepeatMode());
        tap(last);
        // With ONE_TRACK the end of the last track restarts that same track, so the index stays on
        // the last row and the position is back to 0.
        idle(3000);
        assertPlaying(last);
        assertEquals(0, s.getPosition());

        // The second click selects the mode that wraps from the last track to row 0, which the
        // next assertion checks.
        click(R.id.indicator_repeat_box);
        idle(3000);
        assertPlaying(0);

        tap(last);
        // The third click returns the mode to OFF, so the end of the last track stops playback and
        // leaves the index on the last row.
        click(R.id.indicator_repeat_box);
        assertEquals(RepeatMode.OFF, s.getRepeatMode());
        idle(3000);
        assertTrue(s.isStopped());
        assertEquals(last, s.getPlaylist().getCurrentIndex());
    }

    @Test
    public void playIfPausedResumesOnlyThePausedItem() {
        tap(0);
        click(R.id.pause);
        // The paused item is row 0, so a request naming row 1 must leave playback paused.
        playIfPaused(s.getPlaylist().getItem(1));
        assertEquals(PlayerState.Paused, s.getPlayerState());
        playIfPaused(s.getPlaylist().getItem(0));
        assertPlaying(0);
    }

    private void playIfPaused(AudioItem item) {
        // An explicit intent to AudioService with the action and the item extra, like the one
        // InterstitialAdListener sends after an ad.
        a.startService(new Intent("com.garverex.youssef.audio.action.PLAY_IF_PAUSED", null, a, AudioService.class)
                .putExtra("com.garverex.youssef.extra.AUDIO_ITEM", item));
        Device.pump();
    }

    @Test
    public void unopenableAssetReportsError() {
        // The asset name does not exist, so opening it fails; the service must stop and the title
        // must show the cannot-play message with the track title.
        a.playlist.add(new AudioItem(TrackType.ASSET, "missing.ogg", "Missing", "", "", "", ""));
        tap(a.playlist.size() - 1);
        assertTrue(s.isStopped());
        assertEquals(a.getString(R.string.playback_cannot_play, "Missing"), text(R.id.track_title));
    }
}

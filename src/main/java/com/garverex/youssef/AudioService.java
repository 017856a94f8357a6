/*
 * Owns playback: the playlist, one MediaPlayer, the current item and a PlayerState. Commands
 * arrive through onStartCommand, while the bound activity calls methods for queries, seeking and
 * settings. A track plays in steps: playCurrent releases the old player, builds a new one and
 * prepares it asynchronously, onPrepared starts it, and completion either plays the next track or
 * stops. setState is the one place the state changes.
 */
package com.garverex.youssef;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the playlist with one MediaPlayer. The activity binds it to read the state and sends it
 * intents to act; every change goes out as a broadcast that AudioServiceReceiver reads.
 */
public final class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String ACTION = "com.garverex.youssef.audio.action.";
    private static final String BROADCAST = "com.garverex.youssef.broadcast.";
    private static final String EXTRA = "com.garverex.youssef.extra.";

    private Playlist playlist;
    private MediaPlayer player;
    // The item being played, which stays right even when the activity swaps in another copy of the playlist.
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;
    private boolean resumeEnabled = true;
    private boolean playbackSetting = true;
    /**
     * A PLAY that arrived before setPlaylist is remembered here with its index and replayed by
     * preparePlaylist.
     */
    private boolean pendingPlay;
    private int pendingIndex;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // setResumeEnabled(false) applies only to the command that follows it.
        boolean resume = resumeEnabled;
        resumeEnabled = true;
        if (getPlayAction().equals(action)) {
            play(intent.getIntExtra(EXTRA + "TRACK_INDEX", 0), resume);
        } else if (getPauseAction().equals(action)) {
            // Pause acts only on a playing track; in any other state the command does nothing.
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            // When the playlist does not move, the player is left as it is.
            if (playlist != null && playlist.previous()) {
                playCurrent();
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.advance(TrackAdvance.MANUAL)) {
                playCurrent();
            }
        } else if ((ACTION + "PLAY_IF_PAUSED").equals(action)) {
            // Only the item paused for the ad resumes; anything the user did since is left alone.
            AudioItem item = intent.getParcelableExtra(EXTRA + "AUDIO_ITEM");
            if (state == PlayerState.Paused && AudioItem.isSame(item, currentItem)) {
                resume();
            }
        }
        // Nothing to play after a restart without the intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    private void play(int index, boolean resume) {
        if (playlist == null) {
            pendingPlay = true;
            pendingIndex = index;
            return;
        }
        pendingPlay = false;
        // Example: paused on track 2, a PLAY for index 2 resumes where it stopped; a PLAY for
        // index 3 starts that track afresh, as does index 2 with resume off.
        if (resume && state == PlayerState.Paused && AudioItem.isSame(playlist.getItem(index), currentItem)) {
            resume();
            return;
        }
        // The play button sends -1 when the playlist has no current track yet.
        playlist.setCurrentIndex(playlist.isValidIndex(index) ? index : 0);
        playCurrent();
    }

    private void playCurrent() {
        // The old player is released first, so only one MediaPlayer exists at a time.
        release();
        currentItem = playlist.getCurrentItem();
        // With no current item there is nothing to prepare, so playback stops.
        if (currentItem == null) {
            stop();
            return;
        }
        // The Preparing state and the new track text are broadcast before preparing starts.
        setState(PlayerState.Preparing);
        sendText();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // Assets are opened by descriptor under the playlist's folder; MediaPlayer lets
                // the caller close the descriptor once setDataSource returns.
                AssetFileDescriptor fd = getAssets().openFd(playlist.getFolder() + "/" + currentItem.getUri());
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(this, Uri.parse(currentItem.getUri()));
            }
            // prepareAsync returns at once; onPrepared then starts playback, or onError reports
            // the failure.
            player.prepareAsync();
        } catch (IOException e) {
            fail();
        }
    }

    private void resume() {
        // Only reached in Paused, where the player is prepared and not yet released.
        player.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The playlist's repeat and playlist modes pick the next track, or none after the last.
        if (playbackSetting && playlist.advance(TrackAdvance.AUTOMATIC)) {
            playCurrent();
        } else {
            // Reached at the end of the last track, or after every track when playbackSetting is
            // off.
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    // Stopped goes out first: its handler clears the title, which then shows the error.
    private void fail() {
        // The title is read before stop, which clears currentItem.
        String message = getString(R.string.playback_cannot_play, currentItem.getTitle());
        stop();
        Intent intent = broadcast("ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }

    private void stop() {
        release();
        currentItem = null;
        setState(PlayerState.Stopped);
        // stopSelf ends the service only once no activity is bound to it.
        stopSelf();
    }

    private void release() {
        if (player != null) {
            // Nulling the field after release lets the next release skip it.
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        // The list rows show the state through the playlist.
        if (playlist != null) {
            playlist.setPlayerState(newState);
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        sendBroadcast(intent);
    }

    private void sendText() {
        Intent intent = broadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
        sendBroadcast(intent);
    }

    /**
     * A receiver's filter must list the default category too, or these broadcasts do not match it.
     */
    private static Intent broadcast(String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    // Plays a PLAY that came before any playlist.
    void preparePlaylist() {
        if (pendingPlay && playlist != null) {
            // resume is false because nothing of this playlist has played yet.
            play(pendingIndex, false);
        }
    }

    // The activity's playbackSetting: whether a track's end goes on to the next one.
    void setPlaybackSetting(boolean setting) {
        playbackSetting = setting;
    }

    // Lets a newly bound or re-synced activity catch up with the player.
    void syncState() {
        // Re-sending the current state and text leaves the player untouched and gives a newly
        // bound activity the same broadcasts as a live change.
        setState(state);
        sendText();
    }

    void setResumeEnabled(boolean enabled) {
        resumeEnabled = enabled;
    }

    boolean hasPendingPlay() {
        return pendingPlay;
    }

    PlayerState getPlayerState() {
        return state;
    }

    boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    boolean hasTrack() {
        return currentItem != null;
    }

    // Only a prepared player can seek or tell its position and duration.
    private boolean isPrepared() {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    // Seconds, as the seek bar counts.
    void seekTo(int seconds) {
        if (isPrepared()) {
            // Example: 90 seconds seeks to 90000 ms, and POSITION_CHANGED carries 90.
            player.seekTo(seconds * 1000);
            Intent intent = broadcast("POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", seconds);
            sendBroadcast(intent);
        }
    }

    // Seconds, -1 while no prepared player can tell.
    int getPosition() {
        // Integer division drops the remainder: 61999 ms reads as 61 seconds.
        return isPrepared() ? player.getCurrentPosition() / 1000 : -1;
    }

    int getDuration() {
        return isPrepared() ? player.getDuration() / 1000 : -1;
    }

    String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        String artist = currentItem.getArtist();
        // Example: title Song with artist Band gives "Song - Band", and with no artist just
        // "Song"; the artist is never null because AudioItem stores empty strings.
        return artist.length() > 0 ? currentItem.getTitle() + " - " + artist : currentItem.getTitle();
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    RepeatMode getRepeatMode() {
        // Without a playlist the modes fall back to OFF and SEQUENTIAL.
        return playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
    }

    void setRepeatMode(RepeatMode mode) {
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
    }

    PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.getPlaylistMode() : PlaylistMode.SEQUENTIAL;
    }

    /**
     * The action strings are all built from ACTION, so senders and onStartCommand compare the same
     * values.
     */
    String getPlayAction() {
        return ACTION + "PLAY";
    }

    String getPauseAction() {
        return ACTION + "PAUSE";
    }

    String getStopAction() {
        return ACTION + "STOP";
    }

    String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    String getNextAction() {
        return ACTION + "NEXT";
    }
}

/*
 * On binding to AudioService, it stores the service, refreshes the controls and, when the player
 * is paused, updates the play/pause buttons and restarts the progress timer. It then reconciles
 * the screen's playlist with the service's. An empty service list receives the screen's playlist.
 * A matching list replaces the screen's copy and is handed to the list adapter. A pending sync is
 * applied afterwards. On disconnect, only the bound flag is cleared.
 */
package com.garverex.youssef;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection implements ServiceConnection {
    final Audio150265 audio;

    PlaybackServiceConnection(Audio150265 audio) {
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder service) {
        this.audio.audioService = (AudioService) ((ServiceBinder) service).getService();
        this.audio.serviceBound = true;
        this.audio.refreshPlayerControls();
        Audio150265.logPlayerState();
        if (this.audio.audioService.getPlayerState() == PlayerState.Paused) {
            this.audio.updatePlayPauseButtons(false);
            this.audio.startProgressTimer();
        }
        // The reconciliation is skipped entirely when the screen has no playlist of its own.
        if (!(this.audio.playlist == null || this.audio.audioService == null)) {
            Playlist playlist = this.audio.audioService.getPlaylist();
            // When the service has no tracks, the screen's playlist is handed over, prepared and
            // given the current playback setting.
            if (playlist == null || playlist.size() == 0) {
                this.audio.audioService.setPlaylist(this.audio.playlist);
                this.audio.audioService.preparePlaylist();
                this.audio.audioService.setPlaybackSetting(Audio150265.getPlaybackSetting());
            } else if (this.audio.playlist.matches(playlist)) {
                this.audio.playlist = playlist;
                this.audio.audioService.preparePlaylist();
                this.audio.audioService.setPlaybackSetting(Audio150265.getPlaybackSetting());
                Audio150265.getPlaybackSetting();
                TrackListAdapter adapter = (TrackListAdapter) this.audio.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            Audio150265.getPlaybackSetting();
            // The sync runs after the checks above, so it overrides whatever playlist the service
            // kept.
            if (this.audio.playlistNeedsSync) {
                this.audio.syncPlaylistWithService(this.audio.playlist);
                this.audio.applyPlaylistToList(this.audio.getListView());
            }
        }
        this.audio.updateNoTrackInfo();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        this.audio.serviceBound = false;
    }
}

/*
 * Shows each track of the current Playlist as a row with its title, its description and a play or
 * pause mark on the current track. A null playlist counts as empty, and setPlaylist redraws the
 * list at once. The mark comes from the bound service while it plays this playlist, otherwise from
 * the state the playlist itself holds.
 */
package com.garverex.youssef;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

final class TrackListAdapter extends BaseAdapter {
    private final Audio150265 audio;
    private Playlist playlist;

    TrackListAdapter(Audio150265 audio, Playlist playlist) {
        this.audio = audio;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids are not stable when the playlist is swapped.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its old contents, so every field is set again below, including an
        // icon of 0 that clears an old mark.
        View row = convertView != null ? convertView
                : LayoutInflater.from(audio).inflate(R.layout.track_row, parent, false);
        AudioItem item = getItem(position);
        ((TextView) row.findViewById(R.id.track_row_title)).setText(item.getTitle());
        ((TextView) row.findViewById(R.id.track_row_description)).setText(item.getDescription());
        ((ImageView) row.findViewById(R.id.track_state)).setImageResource(stateIcon(position));
        return row;
    }

    // The list redraws on every service state change, so the mark follows the player.
    private int stateIcon(int position) {
        // Rows other than the current one get 0, which shows no image.
        if (!playlist.isCurrentIndex(position)) {
            return 0;
        }
        // While the service plays this playlist its state is the fresh one.
        PlayerState state = audio.isPlayingCurrentPlaylist() ? audio.audioService.getPlayerState()
                : playlist.getPlayerState();
        // Preparing shows the play mark too, so the row is marked before playback actually starts.
        switch (state) {
            case Preparing:
            case Playing:
                return R.drawable.ic_button_play;
            case Paused:
                return R.drawable.ic_button_pause;
            default:
                return 0;
        }
    }
}

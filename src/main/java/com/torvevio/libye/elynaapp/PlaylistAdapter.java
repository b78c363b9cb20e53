package com.torvevio.libye.elynaapp;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with title and description; the current track's row
 * shows whether it plays. A tap selects a track; a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    /** Receives the position of a tapped row. */
    public interface OnTrackClickListener {
        void onTrackSelected(int position);
    }

    /** Fills the context menu of a long-pressed row. */
    public interface OnTrackContextListener {
        void onBuildContextMenu(ContextMenu menu, int index);
    }

    /** The views of one row. */
    static class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title, description, indicator;

        TrackHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            indicator = row.findViewById(R.id.row_indicator);
        }
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextListener contextListener;
    Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener, OnTrackContextListener contextListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
    }

    /** Shows another playlist. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final TrackHolder holder = new TrackHolder(inflater.inflate(R.layout.audio_list_row, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        // The menu opens through the window, so the activity's onContextItemSelected gets the choice.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextListener.onBuildContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem track = playlist.getTrack(position);
        holder.title.setText(track.title);
        holder.description.setText(track.description);
        holder.description.setVisibility(TextUtils.isEmpty(track.description) ? View.GONE : View.VISIBLE);
        if (playlist.isCurrent(position)) {
            holder.indicator.setText(playlist.state == AudioService.PlaybackState.Playing ? R.string.audio_row_playing : R.string.audio_row_current);
            holder.indicator.setVisibility(View.VISIBLE);
        } else {
            holder.indicator.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }
}

/*
 * Shows one plain text row per track and sends taps to the owning AudioplayerScreen. Each Holder
 * keeps the track it was last bound to, so its listeners act on that track: a tap calls playTrack
 * and a long press calls showTrackInfo.
 */
package com.jalralio.qasemi.habibullahapp;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the titles of a playlist's tracks; a tap or a long press goes to the screen.
 */
class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.Holder> {
    private final AudioplayerScreen screen;
    /**
     * Starts empty, so getItemCount is zero until a playlist is set.
     */
    private List<AudioItem> tracks = new ArrayList<>();

    TrackListAdapter(AudioplayerScreen screen) {
        this.screen = screen;
    }

    void setPlaylist(Playlist playlist) {
        // A null playlist clears the rows. Otherwise the playlist's own track list is held by
        // reference, and notifyDataSetChanged redraws every row.
        tracks = playlist != null ? playlist.tracks : new ArrayList<AudioItem>();
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(parent.getContext());
        view.setPadding(24, 24, 24, 24);
        view.setTextSize(18);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // Stored on the holder because its listeners are attached once, when the view is made,
        // while the recycled row can later show another track.
        holder.item = tracks.get(position);
        holder.title.setText(holder.item.title);
    }

    @Override
    public int getItemCount() {
        return tracks.size();
    }

    final class Holder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        final TextView title;
        AudioItem item;

        Holder(TextView view) {
            super(view);
            title = view;
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            screen.playTrack(item);
        }

        @Override
        public boolean onLongClick(View view) {
            screen.showTrackInfo(item);
            // Returning true consumes the long press, so no tap is reported after it.
            return true;
        }
    }
}

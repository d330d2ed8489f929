/*
 * Binds a Playlist to a RecyclerView of one-line rows built from the platform's simple_list_item_1
 * layout. Each holder passes its clicks and context-menu creation to the two listeners, using the
 * row's adapter position, which is the track's index in the list. The playlist is read live at
 * bind time, so a change to its current index shows only after the adapter is notified.
 */
package com.nordelio.duna;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track, showing its title; the current track is shown in bold on a tinted row.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    interface OnTrackClickListener {
        void onTrackSelected(int index);
    }

    interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int listIndex);
    }

    private final Context context;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
                           OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    /**
     * Redraws every row, since the new list may differ in size and current track.
     */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // With no playlist there are no rows, so onBindViewHolder is never reached with a null
        // list.
        return playlist == null ? 0 : playlist.getSize();
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        TextView titleView = (TextView) holder.itemView;
        titleView.setText(playlist.getItem(position).title);
        // A current index of -1 matches no row, so nothing is highlighted.
        boolean current = position == playlist.getCurrentIndex();
        titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // Zero clears the tint on a recycled row that was current before.
        titleView.setBackgroundColor(current ? 0x331565C0 : 0);
    }

    class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {

        TrackHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while an update is pending;
            // the listener receives it unchanged.
            clickListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}

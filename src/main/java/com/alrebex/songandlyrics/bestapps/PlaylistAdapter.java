/*
 * Binds a Playlist to a RecyclerView: each row shows its track's title, and only the row at the
 * playlist's current index is activated and shows the playback state's name, unless playback is
 * stopped. Row clicks and context menu requests are passed out by adapter position to the two
 * listeners given at construction. setPlaylist swaps the playlist and redraws every row, and a
 * null playlist shows no rows.
 */
package com.alrebex.songandlyrics.bestapps;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks as rows, marking the current one with the playlist's playback state.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnTrackSelectedListener {
        void onTrackSelected(int index);
    }

    public interface OnContextMenuListener {
        void onCreateItemContextMenu(ContextMenu contextMenu, int index);
    }

    private final LayoutInflater inflater;
    private final OnTrackSelectedListener trackSelectedListener;
    private final OnContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * May be null. getItemCount then reports 0, so onBindViewHolder, which does not check it, is
     * not asked to bind any position.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackSelectedListener trackSelectedListener,
            OnContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.trackSelectedListener = trackSelectedListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Notifies the whole set because the new playlist may differ from the old one in length
        // and order.
        notifyDataSetChanged();
    }

    /**
     * Also returns null when the adapter has no playlist.
     */
    public AudioItem getItemAt(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // For example, with current index 2 and a state other than Stopped, row 2 is activated and
        // shows that state's name, while every other row gets an empty status.
        boolean current = position == playlist.getCurrentIndex();
        holder.itemView.setActivated(current);
        // Every bind sets the status text, so a recycled view never keeps the text of the row it
        // showed before.
        holder.status.setText(current && playlist.state != AudioService.PlaybackState.Stopped
                ? playlist.state.name() : "");
    }

    final class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView status;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            status = (TextView) itemView.findViewById(R.id.row_status);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            trackSelectedListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}

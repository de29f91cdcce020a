/*
 * Feeds a Playlist into a RecyclerView. The row count and each row's text come from the playlist,
 * and the row at playingIndex gets a coloured background, a bold title and the activated state.
 * Each ViewHolder registers itself as its row's click and context-menu listener and passes the
 * row's current adapter position to the two listeners given at construction. setPlaylist swaps the
 * data and redraws every row.
 */
package com.solnorex.onepieceringtone;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row a track: title and description. The row the player is on (the playlist's
 * playingIndex) is marked. A tap and a long press are handed to the listeners with the row's
 * position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    /**
     * ARGB int passed to setBackgroundColor, for the playing row only.
     */
    private static final int PLAYING_ROW_COLOR = 0x401565C0;

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnContextMenuListener contextMenuListener;
    /**
     * Public and writable. Assigning it directly skips notifyDataSetChanged, so visible rows keep
     * their old binding until something else notifies the adapter.
     */
    public Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
                           OnContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist counts as empty, so onBindViewHolder is never reached without one.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.audio_playlist_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // A null item blanks both lines, so a recycled row does not keep its previous text.
        holder.title.setText(item != null ? item.title : null);
        holder.description.setText(item != null ? item.description : null);
        boolean playing = position == playlist.playingIndex;
        // Both states are set on every bind, including for rows that are not playing. Views are
        // recycled, so a row that showed the playing track would otherwise keep its colour, bold
        // title and activated state when reused.
        holder.itemView.setActivated(playing);
        holder.itemView.setBackgroundColor(playing ? PLAYING_ROW_COLOR : Color.TRANSPARENT);
        holder.title.setTypeface(null, playing ? Typeface.BOLD : Typeface.NORMAL);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is read when the tap happens, so it reflects inserts or removals
            // made since the row was bound.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}

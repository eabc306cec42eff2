/*
 * Binds a Playlist to a RecyclerView: getItemCount and onBindViewHolder read the playlist the
 * adapter holds, and setPlaylist swaps that playlist and redraws every row. Each ViewHolder
 * inflates the given layout once and keeps its title and description views. It registers itself as
 * the row's click and context-menu listener and passes the row's current adapter position to the
 * two listeners given at construction. The playlist must be non-null before the RecyclerView asks
 * for a count, since getItemCount calls its size directly.
 */
package com.ixlerel.dev529291.app899475;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks as rows of the given layout, each with the track's title
 * (@id/title) and description (@id/description). The playlist's current track is marked
 * activated, and its title is bold while that track plays. A tap reports the row to the
 * ItemClickListener; a long press opens a context menu built by the ItemContextMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /** Told when a row is tapped. */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /** Fills the context menu of a long-pressed row. */
    public interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    private final int layoutRes;
    /**
     * Not final: setPlaylist replaces it, and every later count and bind reads the newest one.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
            ItemContextMenuListener contextMenuListener, Playlist playlist, int layoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.layoutRes = layoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is redrawn because the new playlist may differ in length, order and
        // current track.
        notifyDataSetChanged();
    }

    /** The track at the position, or null when there is none. */
    public AudioItem getItem(int position) {
        return playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; the parent is still
        // passed so that the layout's params are resolved against it.
        return new ViewHolder(inflater.inflate(layoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item.title);
        // Bold needs both conditions. The current track while paused is activated but plain, and
        // every other row stays plain while the playlist plays.
        holder.title.setTypeface(null, current && playlist.state == AudioService.State.Playing ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // Activation marks the current row whatever the play state, through any activated-state
        // drawables the layout uses.
        holder.itemView.setActivated(current);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            description = view.findViewById(R.id.description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's position now, not when it was bound, so a row
            // moved since binding reports its new place. While the list is changing it can be
            // RecyclerView.NO_POSITION (-1).
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The position is taken at the moment of the long press, by the same rule as onClick.
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}

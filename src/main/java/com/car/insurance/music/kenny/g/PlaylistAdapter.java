/*
 * Shows a Playlist in a RecyclerView by reading the shared instance directly, without a copy, so
 * in-place changes appear only after setPlaylist triggers a rebind. Click and context-menu
 * listeners are attached once per row holder when it is created. They look up the row's adapter
 * position at event time, since holders are recycled across positions.
 */
package com.car.insurance.music.kenny.g;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: each shows the track's title and description, and the current track shows
 * its indicator. A tap and a context menu request go to the screen with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * May be null, in which case the list shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener contextMenuListener,
                           Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    /**
     * Shows another playlist, or the same one after it changed.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The adapter does not observe the playlist, so this call is needed even after an in-place
        // change such as shuffle or a new current index, or rows keep stale text and indicators.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at event time rather than captured here; NO_POSITION, seen during pending
                // layout updates, is ignored.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && clickListener != null) {
                    clickListener.onItemClick(position);
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Same lookup as the click, so the menu refers to the row's current position.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && contextMenuListener != null) {
                    contextMenuListener.onCreateItemContextMenu(menu, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : null);
        holder.description.setText(item != null ? item.description : null);
        // GONE when there is no description, so the title takes the freed space.
        holder.description.setVisibility(item != null && item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
        // playlist is non-null here, because a null playlist gives a count of 0 and no binds.
        boolean current = playlist.isCurrentIndex(position);
        // INVISIBLE rather than GONE keeps the indicator's space, so titles line up across rows.
        holder.indicator.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        // The activated state lets a background selector highlight the current row.
        holder.itemView.setActivated(current);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final View indicator;

        RowHolder(View itemView) {
            super(itemView);
            // Every rowLayout passed to the constructor needs all three ids, or these fields are
            // null and binding fails.
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            indicator = itemView.findViewById(R.id.row_indicator);
        }
    }
}

/*
 * Binds each playlist entry to a row inflated from audio_playlist_item, keeping no per-row state
 * beyond what ViewHolder caches. onBindViewHolder reads everything from the shared playlist field:
 * the entry, whether its index is current, and playlist.playerState for that one row. Taps and
 * long presses go from each ViewHolder to the two listener interfaces, with the row's position
 * taken at the moment of the event. setPlaylist swaps the data and redraws every row, and a null
 * playlist shows no rows.
 */
package com.obmeno.Nightingalebirdsounds;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows its track's title; the current track is in bold with a
 * marker of its play state. A tap plays a row, a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemContextMenuListener {
        void onItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    /**
     * Package-private and replaced by setPlaylist. Binding reads it without a null check, which
     * holds because a null playlist gives a count of 0, so no row is ever bound.
     */
    Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
                           ItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list may differ, so every row is invalidated. Without this call, RecyclerView
        // would keep showing the old playlist's rows.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself. Passing parent still
        // lets the layout's size parameters apply.
        return new ViewHolder(inflater.inflate(R.layout.audio_playlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // An entry with an empty title is shown by its uri instead.
        holder.title.setText(item.title.length() > 0 ? item.title : item.uri);
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // Rows that are not current count as Stopped, so only the current row can show an icon.
        // Preparing shares the play icon with Playing.
        AudioService.PlaybackState state = current ? playlist.playerState : AudioService.PlaybackState.Stopped;
        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
            holder.stateIcon.setImageResource(R.drawable.ic_play);
        } else if (state == AudioService.PlaybackState.Paused) {
            holder.stateIcon.setImageResource(R.drawable.ic_pause);
        } else {
            // Holders are recycled, so the icon must be cleared explicitly. Otherwise a row that
            // used to be current would keep its old play or pause icon.
            holder.stateIcon.setImageDrawable(null);
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final ImageView stateIcon;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            stateIcon = itemView.findViewById(R.id.state_icon);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read when the tap happens, not captured at bind time, so it follows
            // rows that have moved since they were bound.
            if (clickListener != null)
                clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null)
                contextMenuListener.onItemContextMenu(menu, getAdapterPosition());
        }
    }
}

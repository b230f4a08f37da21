/*
 * Binds each AudioItem of the held Playlist to a row inflated from the layout given at
 * construction. Taps and context-menu requests go to the two listeners with the row's adapter
 * position. A null playlist shows no rows. The now-playing mark depends on the playlist's current
 * index and playerState, and rows redraw only on notify calls such as the one setPlaylist makes.
 */
package com.lantavel.shakira;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of an album's track list: title and description, the now-playing mark on the current track. A tap
 * plays the track; a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    public interface ItemClickListener
    {
        void onItemClick(int position);
    }

    public interface ContextMenuListener
    {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;


    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayout)
    {
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }


    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // All rows are redrawn, since the new list may differ in size, order and current track.
        notifyDataSetChanged();
    }


    /** The track at the position, null when there is none. */
    public Object getItem(int position)
    { return (playlist != null) ? playlist.getItem(position) : null; }


    @Override
    public int getItemCount()
    { return (playlist != null) ? playlist.size() : 0; }


    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    { return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false)); }


    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        final AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // An empty description is removed from the layout, so the row doesn't keep a blank line
        // below the title.
        holder.description.setVisibility(item.description.isEmpty() ? View.GONE : View.VISIBLE);
        // The mark shows only when this row is the current index and the player is in any state
        // other than Stopped.
        final boolean nowPlaying = playlist.isCurrentIndex(position)
                && playlist.playerState != AudioService.PlaybackState.Stopped;
        // INVISIBLE rather than GONE keeps the row's layout the same whether or not the row is
        // marked.
        holder.nowPlaying.setVisibility(nowPlaying ? View.VISIBLE : View.INVISIBLE);
    }


    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final TextView description;
        final View nowPlaying;


        RowHolder(View row)
        {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            nowPlaying = row.findViewById(R.id.row_now_playing);
            // The holder listens for both taps and context-menu creation on the row, so each
            // inflated row is wired once, when it is created.
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }


        /**
         * The position is read at tap time. It can be RecyclerView.NO_POSITION (-1) while the row
         * is being removed, and that value is passed on unchanged.
         */
        @Override
        public void onClick(View view)
        { clickListener.onItemClick(getAdapterPosition()); }


        /**
         * The menu listener fills the menu for this row's current position; no menuInfo is passed
         * on.
         */
        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        { menuListener.onCreateItemContextMenu(menu, getAdapterPosition()); }
    }
}

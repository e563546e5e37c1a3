/*
 * Adapts a Playlist to RecyclerView rows. getItemCount and getItem read the playlist field, and
 * onBindViewHolder fills each row, marking the row at the playlist's current index with a tinted
 * background and the player state. Each RowHolder forwards taps and context-menu requests to the
 * two listeners, passing the row's adapter position. setPlaylist swaps the list and rebinds the
 * rows, and a null playlist shows no rows.
 */
package com.garvalix.mp3.offline.sheikh.abdullah.kamel;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of an audio screen's playlist: title, description and, on the current track, the
 * player's state. A tap reports the row; a long press opens the row's context menu, which the
 * listener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    public interface OnTrackClickListener
    {
        void onTrackClick(int position);
    }

    public interface OnTrackContextMenuListener
    {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    private final int rowLayout;
    private final int currentRowColor;
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
        OnTrackContextMenuListener contextMenuListener, Playlist playlist, @LayoutRes int rowLayout)
    {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
        // The accent keeps its RGB and its alpha becomes 0x40, so an accent of 0xFF2196F3 gives
        // 0x402196F3; only the current row is painted with it.
        this.currentRowColor = (ThemeUtils.resolveColor(context, R.attr.colorAccent) & 0x00FFFFFF) | 0x40000000;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // Every row is rebound, because the new list may differ in size and in its current index.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position)
    {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is still
        // passed so the row's layout params are built for it.
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        AudioItem item = getItem(position);
        // RecyclerView binds only positions below getItemCount, which is 0 without a playlist, so
        // playlist is not null here.
        boolean current = playlist.getCurrentIndex() == position;
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");
        holder.state.setText(current ? playlist.playerState.name() : "");
        holder.state.setVisibility(current ? View.VISIBLE : View.GONE);
        // Every field is set on both branches, so a recycled holder keeps nothing from the row it
        // showed before; 0 is a transparent background.
        holder.itemView.setBackgroundColor(current ? currentRowColor : 0);
    }

    class RowHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final TextView description;
        final TextView state;

        RowHolder(View row)
        {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (TextView) row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // The position is read at tap time, not at bind time, so a row that moved since
            // binding still reports its current track.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}

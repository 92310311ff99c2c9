/*
 * Binds a Playlist to RecyclerView rows. getItemCount and getItem read the playlist directly, and
 * the adapter keeps no copy of it. onCreateViewHolder inflates the given layout once per holder
 * and wires tap and long press to the two listeners. onBindViewHolder fills the title, the
 * optional description and the current-track mark. Every listener call passes the holder's
 * position at the moment of the event, so a recycled row reports the item it shows now.
 */
package com.calrera.muraioffline;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row per item, inflated from the screen's row layout. The current
 * track is highlighted and its indicator shows the playlist's player state, so a
 * notifyDataSetChanged redraws the marks.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    // Translucent grey: readable under light and dark text alike.
    private static final int CURRENT_ROW_COLOR = 0x40808080;

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Null only when no playlist is set; with one, the position goes straight to Playlist.getItem.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // Zero rows without a playlist, which also keeps onBindViewHolder from running, since it
        // uses playlist without a null check.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; the parent is passed
        // only so the layout's params resolve.
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than captured at bind time, so moves
                // and removals don't misroute the tap; it is passed on unchanged, even when
                // RecyclerView reports NO_POSITION during an update.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        // The menu is shown by the window, so its picks reach the activity's onContextItemSelected.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : null);
        // Row layouts without row_description leave this field null, so only layouts that have one
        // show descriptions.
        if (holder.description != null) {
            String description = item != null ? item.description : null;
            holder.description.setText(description);
            // A null or empty description hides the view rather than leaving it blank, so the row
            // shrinks to the title.
            holder.description.setVisibility(description == null || description.length() == 0 ? View.GONE : View.VISIBLE);
        }
        // Only the row at the playlist's current index gets the tint and the mark; every other row
        // is reset explicitly, because holders are reused and would otherwise keep an old mark.
        boolean current = playlist.getCurrentIndex() == position;
        holder.itemView.setBackgroundColor(current ? CURRENT_ROW_COLOR : Color.TRANSPARENT);
        holder.state.setText(current ? stateMark(playlist.playerState) : "");
    }

    /**
     * Maps the player state to the indicator text; null and any state other than Playing, Paused
     * and Preparing give an empty mark.
     */
    private static String stateMark(AudioService.PlaybackState state) {
        if (state == null) {
            return "";
        }
        switch (state) {
            case Playing:
                return "\u25B6";
            case Paused:
                return "\u275A\u275A";
            case Preparing:
                return "\u2026";
            default:
                return "";
        }
    }

    /**
     * Looks up the three views once per inflated row, so binding does no view lookups.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (TextView) row.findViewById(R.id.row_state);
        }
    }
}

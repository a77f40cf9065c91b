/*
 * Feeds a Playlist into a RecyclerView. Each row is inflated from the layout id the screen
 * supplies, and its two text views are filled from the AudioItem at that position. Listeners are
 * attached once per holder in onCreateViewHolder and read the holder's adapter position only when
 * the event fires, so a recycled row reports the position it now shows. A null playlist counts as
 * empty in both getItemCount and getItem, and setPlaylist swaps the list and redraws every row.
 */
package com.dralerio.tembangkenanganoffline;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist item, in item order: title and description, the current track in bold. A
 * tap selects the track; a long press opens its context menu, which the screen fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    /**
     * Receives holder.getAdapterPosition() as read at tap time, which is RecyclerView.NO_POSITION
     * (-1) while the row has no settled position.
     */
    public interface TrackClickListener {
        void onTrackSelected(int position);
    }

    public interface TrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    static class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        TrackViewHolder(View row) {
            super(row);
            title = row.findViewById(R.id.title_text);
            description = row.findViewById(R.id.description_text);
        }
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * Null means no rows; this is the only field replaced after construction.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener,
            TrackContextMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // No diff is computed, so every row is rebound, which also moves the bold title to the new
        // list's current track.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed only for layout params; RecyclerView attaches the row itself, so
        // attachToRoot must be false.
        final TrackViewHolder holder = new TrackViewHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view,
                    ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // No null check is needed here: RecyclerView binds only positions below getItemCount,
        // which is 0 while playlist is null.
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        // Both weights are set because a recycled row keeps the typeface of the item it showed
        // before.
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
    }
}

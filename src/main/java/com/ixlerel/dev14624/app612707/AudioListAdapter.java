/*
 * Binds a Playlist to a RecyclerView, where each row shows an item's title (or its uri when
 * untitled), its description, and a marker on the playlist's current position. Click and
 * context-menu listeners are attached once per holder in onCreateViewHolder. They look up the
 * row's position when the event fires, so they report whichever item the holder shows at that
 * moment. setPlaylist swaps the data and redraws every row, and with no playlist the list is
 * empty.
 */
package com.ixlerel.dev14624.app612707;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The audio player's track list: one row per playlist item (title, description) in the screen's
 * row layout, the playlist's current track marked. A tap goes to the select listener; a long
 * press opens the row's context menu, which the context menu listener fills.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    /**
     * Receives the adapter position of a tapped row, which is never NO_POSITION.
     */
    interface EpisodeSelectListener {
        void onItemClick(int position);
    }

    /**
     * Fills the menu for the long-pressed row at the given adapter position; the adapter adds no
     * menu items of its own.
     */
    interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final EpisodeSelectListener selectListener;
    private final ContextMenuListener menuListener;
    /**
     * Inflated for every row, so it must contain the row_now_playing, row_title and
     * row_description views that RowHolder looks up.
     */
    private final int rowLayoutResId;
    /**
     * May be null, in which case the list shows no rows and getItem returns null; it is not final
     * so setPlaylist can replace it.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, EpisodeSelectListener selectListener, ContextMenuListener menuListener,
                            Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.selectListener = selectListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws all rows, since the new playlist may differ in size, order and current track.
        notifyDataSetChanged();
    }

    /**
     * The AudioItem at the position, null when there is none.
     */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false, so RecyclerView adds the view itself while the
        // parent's layout params still apply.
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutResId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time rather than captured at creation, because a recycled holder
                // shows different positions over its life; NO_POSITION means the row is being
                // removed or awaits a relayout.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && selectListener != null) {
                    selectListener.onItemClick(position);
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Same position lookup as the click; with no menuListener the menu stays empty.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && menuListener != null) {
                    menuListener.onCreateItemContextMenu(menu, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = (AudioItem) getItem(position);
        // An untitled item shows its uri instead, so an item with a null or empty title and uri
        // song.mp3 shows song.mp3.
        String title = item != null ? item.title : null;
        if ((title == null || title.length() == 0) && item != null) {
            title = item.uri;
        }
        holder.title.setText(title);
        String description = item != null ? item.description : null;
        holder.description.setText(description);
        // GONE rather than INVISIBLE, so an empty or null description takes no space in the row.
        holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        boolean current = playlist != null && playlist.isCurrent(position);
        // INVISIBLE keeps the marker's space, so titles stay aligned whether or not a row is
        // current.
        holder.nowPlaying.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Caches the three child views, so binding doesn't repeat findViewById each time a row scrolls
     * in.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final View nowPlaying;
        final TextView title;
        final TextView description;

        RowHolder(View itemView) {
            super(itemView);
            nowPlaying = itemView.findViewById(R.id.row_now_playing);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
        }
    }
}

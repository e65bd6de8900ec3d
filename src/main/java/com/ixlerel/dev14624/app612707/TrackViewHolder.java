/*
 * Finds the views of one list row once, when the holder is built. The row's tap and the building
 * of its context menu go to the two listeners, together with the holder's adapter position. The
 * position is read when the event happens, so a row that has moved reports where it is now. Either
 * listener may be null, and its event is then dropped.
 */
package com.ixlerel.dev14624.app612707;

import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * One episode row. A tap and the building of the row's context menu go to the screen, with the
 * row's position.
 */
final class TrackViewHolder extends RecyclerView.ViewHolder {

    /**
     * Receives the adapter position of the tapped row.
     */
    interface EpisodeSelectListener {
        void onEpisodeSelected(int trackIndex);
    }

    /**
     * Fills the menu for the row at the given adapter position.
     */
    interface ContextMenuListener {
        void populateContextMenu(ContextMenu menu, int position);
    }

    final ImageView nowPlayingView;
    final TextView titleView;
    final TextView dateView;
    final TextView durationView;
    final TextView statusView;
    final ProgressBar progressBar;

    TrackViewHolder(View itemView, final EpisodeSelectListener selectListener,
                    final ContextMenuListener menuListener) {
        super(itemView);
        // The casts rely on the row layout holding these ids with these view types; an id missing
        // from the layout leaves its field null.
        nowPlayingView = (ImageView) itemView.findViewById(R.id.row_now_playing);
        titleView = (TextView) itemView.findViewById(R.id.row_title);
        dateView = (TextView) itemView.findViewById(R.id.row_date);
        durationView = (TextView) itemView.findViewById(R.id.row_duration);
        statusView = (TextView) itemView.findViewById(R.id.row_status);
        progressBar = (ProgressBar) itemView.findViewById(R.id.row_progress);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition is NO_POSITION after the adapter's data changed and before
                // the row is laid out again; a tap in that window is ignored.
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && selectListener != null) {
                    selectListener.onEpisodeSelected(position);
                }
            }
        });
        // The menu opens through the activity's window, so the activity's onContextItemSelected
        // gets the chosen entry.
        itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // The same position check applies here; with no position the menu stays empty.
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && menuListener != null) {
                    menuListener.populateContextMenu(menu, position);
                }
            }
        });
    }
}

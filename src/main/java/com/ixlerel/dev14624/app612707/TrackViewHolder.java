package com.ixlerel.dev14624.app612707;

import android.view.ContextMenu;

/**
 * What an episode row tells its screen: a tap, and the building of its context menu.
 */
final class TrackViewHolder {

    private TrackViewHolder() {
    }

    interface EpisodeSelectListener {
        void onEpisodeSelected(int trackIndex);
    }

    interface ContextMenuListener {
        void populateContextMenu(ContextMenu menu, int position);
    }
}

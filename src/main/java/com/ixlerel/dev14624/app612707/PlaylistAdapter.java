package com.ixlerel.dev14624.app612707;

/**
 * What a playlist screen is to its list adapter. The audio player screen names these interfaces
 * and implements no member of them; its rows talk to it through AudioListAdapter's listeners.
 */
public class PlaylistAdapter {

    interface PlaylistUpdateListener {
    }

    interface ContextMenuCreator {
    }
}

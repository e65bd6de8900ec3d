package com.ixlerel.dev14624.app612707;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The background audio player. So far only the hand-off the playlist managers use: a playlist they
 * loaded or expanded is kept here for the player.
 */
public class AudioService extends Service {

    /** Player states; the names are stored and broadcast, so they must not change. */
    public enum PlaybackState {
        Preparing,
        Stopped,
        Playing,
        Paused
    }

    /** The playlist a playlist manager loaded or expanded last. */
    static volatile Playlist managedPlaylist;

    /**
     * Called by a playlist manager when it has read a playlist from its file.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        managedPlaylist = playlist;
    }

    /**
     * Called by a playlist manager with the playlist it has just expanded.
     */
    static void onPlaylistExpanded(final Playlist playlist) {
        managedPlaylist = playlist;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }
}

/*
 * Implemented by whatever shows track details; receives a TrackInfo or null.
 */
package com.ixlerel.dev14624.app612707;

/**
 * Told the track info to show; null when there is none.
 */
interface DialogCallback {
    void onTrackInfo(TrackInfo trackInfo);
}

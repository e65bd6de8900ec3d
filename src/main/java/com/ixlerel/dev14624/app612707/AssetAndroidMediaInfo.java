/*
 * Wraps an AndroidMediaInfo for the track info dialog, with one getter per field, each mapped to
 * its METADATA_KEY and returning "" when the track lacks that value.
 */
package com.ixlerel.dev14624.app612707;

import android.media.MediaMetadataRetriever;

/**
 * What the track info dialog shows of a track's metadata; "" for what the track does not hold.
 */
class AssetAndroidMediaInfo {

    /**
     * The metadata read from the track; every getter reads from it.
     */
    private final AndroidMediaInfo info;

    private AssetAndroidMediaInfo(AndroidMediaInfo info) {
        this.info = info;
    }

    static AssetAndroidMediaInfo from(AndroidMediaInfo info) {
        return new AssetAndroidMediaInfo(info);
    }

    String getTitle() {
        return valueOf(MediaMetadataRetriever.METADATA_KEY_TITLE);
    }

    String getAlbum() {
        return valueOf(MediaMetadataRetriever.METADATA_KEY_ALBUM);
    }

    String getArtist() {
        return valueOf(MediaMetadataRetriever.METADATA_KEY_ARTIST);
    }

    String getYear() {
        return valueOf(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    private String valueOf(int key) {
        String value = info.get(key);
        // "" instead of null, so the dialog can set the text directly.
        return value != null ? value : "";
    }
}

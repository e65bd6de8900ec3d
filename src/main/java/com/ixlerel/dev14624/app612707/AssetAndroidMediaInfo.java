package com.ixlerel.dev14624.app612707;

import android.media.MediaMetadataRetriever;

/**
 * What the track info dialog shows of a track's metadata; "" for what the track does not hold.
 */
class AssetAndroidMediaInfo {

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

    /**
     * The year tag, else the year the date tag starts with (e.g. "19990101T000000.000Z").
     */
    String getYear() {
        String year = valueOf(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (year.length() == 0) {
            String date = valueOf(MediaMetadataRetriever.METADATA_KEY_DATE);
            if (date.matches("\\d{4}.*")) {
                year = date.substring(0, 4);
            }
        }
        return year;
    }

    private String valueOf(int key) {
        String value = info.get(key);
        return value != null ? value : "";
    }
}

/*
 * Reads the title, album, artist and year a MediaMetadataRetriever finds in a track, keeping only
 * the non-blank ones, trimmed, in a SparseArray keyed by METADATA_KEY.
 */
package com.ixlerel.dev14624.app612707;

import android.media.MediaMetadataRetriever;
import android.util.SparseArray;

/**
 * The metadata a MediaMetadataRetriever found in a track, by METADATA_KEY.
 */
class AndroidMediaInfo {

    /**
     * Only these keys are read; a key outside this list always gets null from get.
     */
    private static final int[] KEYS = {
            MediaMetadataRetriever.METADATA_KEY_TITLE,
            MediaMetadataRetriever.METADATA_KEY_ALBUM,
            MediaMetadataRetriever.METADATA_KEY_ARTIST,
            MediaMetadataRetriever.METADATA_KEY_YEAR,
    };

    private final SparseArray<String> values = new SparseArray<>();

    /**
     * The retriever's values, or null when the track holds none of them.
     */
    static AndroidMediaInfo read(MediaMetadataRetriever retriever) {
        AndroidMediaInfo info = new AndroidMediaInfo();
        for (int key : KEYS) {
            String value = retriever.extractMetadata(key);
            // Blank values are skipped, so a title of "  " counts as missing.
            if (value != null && value.trim().length() > 0) {
                info.values.put(key, value.trim());
            }
        }
        // Null rather than an empty object, so callers can test for "no metadata" without looking
        // at any key.
        return info.values.size() > 0 ? info : null;
    }

    /**
     * The value under a METADATA_KEY, null when the track has none.
     */
    String get(int key) {
        return values.get(key);
    }
}

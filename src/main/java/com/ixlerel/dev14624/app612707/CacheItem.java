/*
 * Serializable record of one uri's cache state: a Status whose label comes from string resources,
 * a downloaded flag, file names and a progress value, all public and mutable.
 */
package com.ixlerel.dev14624.app612707;

import android.content.Context;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap: the state of a uri in the offline cache. filePath is the file's
 * name inside the cache directory; AudioCacheMap.getFilePath turns it into the full path.
 */
public class CacheItem implements Serializable {
    /**
     * Fixed so serialized entries keep matching this class when it gains compatible members.
     */
    private static final long serialVersionUID = 1L;

    public enum Status {
        NONE(R.string.cache_status_none),
        READY(R.string.cache_status_ready),
        QUEUED(R.string.cache_status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.cache_status_downloaded),
        CANCELLED(R.string.cache_status_cancelled),
        ERROR(R.string.cache_status_error),
        PLAYING(R.string.cache_status_playing),
        STREAMING(R.string.cache_status_streaming),
        PAUSED(R.string.cache_status_paused),
        STOPPED(R.string.cache_status_stopped);

        private final int label;

        Status(int label) {
            this.label = label;
        }

        /**
         * The label is resolved when called, so it follows the context's current locale.
         */
        public String getLabel(Context context) {
            return context.getString(label);
        }
    }

    public Status status = Status.NONE;
    public boolean downloaded;
    public String filePath = "";
    public String tempPath = "";
    public int progress;

    /**
     * An entry with status NONE, not downloaded, empty paths and progress 0.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}

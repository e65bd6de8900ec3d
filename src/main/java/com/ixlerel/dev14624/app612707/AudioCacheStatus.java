/*
 * Read-only view that gives the cache status and download progress of each uri.
 */
package com.ixlerel.dev14624.app612707;

/**
 * Read-only view of the audio cache state of each uri.
 */
public interface AudioCacheStatus {
    CacheItem.Status getStatus(String uri);

    int getProgress(String uri);
}

/*
 * A callback that receives an item's uri together with its new cache status.
 */
package com.ixlerel.dev14624.app612707;

/**
 * Told of every status change of an AudioCacheMap item.
 */
public interface StatusListener {
    void onStatusChanged(String uri, CacheItem.Status status);
}

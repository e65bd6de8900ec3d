/*
 * Serializable audio cache keyed by uri. The LinkedHashMap runs in access order, so every get or
 * put moves an entry to the end. trim then removes entries from the front, the least recently
 * used, until the size is back within maxSize, deleting the files of downloaded ones. Public
 * methods synchronize on the map. Status listeners are called outside the lock.
 */
package com.ixlerel.dev14624.app612707;

import android.content.Context;
import android.webkit.URLUtil;

import com.ixlerel.dev14624.app612707.CacheItem.Status;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache: uri to CacheItem, least recently used first. Past maxSize entries the eldest is
 * dropped and its cached file deleted. Cached files live in the app's cache folder under names
 * derived from their uri. Serialized whole by AudioCacheSaver and read back by AudioCacheLoader.
 */
public class AudioCacheMap implements Serializable {
    private static final long serialVersionUID = 1L;

    public interface RemoveListener {
        void onRemoved(String uri, String path, boolean successful);
    }

    /**
     * maxSize 0, so anything added to it is trimmed straight away and it always stays empty.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Transient, so both listeners are null after deserialization and have to be set again.
     */
    transient RemoveListener evictionListener;
    transient StatusListener statusListener;

    private final int maxSize;
    /**
     * The third argument, true, selects access order. Reads such as isCached and getStatus
     * therefore also count as use and move an entry to the end.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int maxSize, RemoveListener evictionListener) {
        this.maxSize = maxSize;
        this.evictionListener = evictionListener;
    }

    // The item for the uri, created (and the eldest evicted past maxSize) if missing.
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            // A name-based UUID depends only on the uri's bytes, so the same uri always maps to
            // the same file name in every map and every run.
            item.filePath = UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)) + "-"
                    + URLUtil.guessFileName(uri, null, null);
            items.put(uri, item);
            // With maxSize 0 the new item is evicted at once but still returned, so the change
            // made to it is lost.
            trim();
        }
        return item;
    }

    private void trim() {
        final Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
        // Iterates from the front, the least recently used, until the size is back within maxSize.
        while (items.size() > maxSize && eldest.hasNext()) {
            final Map.Entry<String, CacheItem> entry = eldest.next();
            // The entry is removed before its file is deleted, so the map never points at a file
            // already deleted here.
            eldest.remove();
            evict(entry.getKey(), entry.getValue());
        }
    }

    private void evict(String uri, CacheItem item) {
        // Items never marked downloaded own no file, so their eviction deletes nothing and is not
        // reported.
        if (!item.downloaded) return;
        final File file = new File(getDirectory(), item.filePath);
        // A file that is already gone counts as removed.
        final boolean successful = !file.exists() || file.delete();
        if (evictionListener != null) {
            evictionListener.onRemoved(uri, file.getPath(), successful);
        }
    }

    private void changed(String uri, Status status) {
        if (statusListener != null) {
            statusListener.onStatusChanged(uri, status);
        }
    }

    /**
     * Takes over the other map's items. Where both hold a uri, the other's item wins unless only
     * this one has the file downloaded.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        final Map<String, CacheItem> copy;
        synchronized (other) {
            // Copies under the other map's lock, then merges under this map's lock; the CacheItem
            // objects themselves are shared between the two maps.
            copy = new LinkedHashMap<>(other.items);
        }
        for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
            final CacheItem mine = items.get(entry.getKey());
            // If this map has the uri downloaded and the other's item is not, this map keeps its
            // own. In every other case the other's item replaces it.
            if (mine == null || !mine.downloaded || entry.getValue().downloaded) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
        // Merged items can push the size past maxSize.
        trim();
    }

    public synchronized boolean isCached(String uri) {
        final CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    public synchronized boolean isLoaded(String uri) {
        return items.containsKey(uri);
    }

    /**
     * The full path of the uri's file in the cache directory. A key that is not a loaded uri is
     * taken as a file name in that directory (callers pass CacheItem.filePath this way).
     */
    public synchronized String getFilePath(String uri) {
        final CacheItem item = items.get(uri);
        // Also used with a bare file name: for a key that is not in the map, the key itself
        // becomes the file name.
        return new File(getDirectory(), item != null ? item.filePath : uri).getPath();
    }

    public String getDirectory() {
        final Context context = AndromoApplication.getAppContext();
        // Returns "" when no application context is available.
        return context != null ? new File(context.getCacheDir(), "audio").getPath() : "";
    }

    // The path FileDownloadManager writes to while downloading to getFilePath(uri).
    public synchronized String createTempPath(String uri) {
        // The temporary path is derived from the final path, so both are in the same directory.
        return getFilePath(uri) + FileDownloadManager.TEMP_SUFFIX;
    }

    public synchronized void setTempPath(String uri, String path) {
        obtain(uri).tempPath = path;
    }

    public synchronized String getTempPath(String uri) {
        final CacheItem item = items.get(uri);
        return item != null ? item.tempPath : "";
    }

    public void setStatus(String uri, Status status) {
        synchronized (this) {
            // obtain creates a missing item, and that can evict older entries.
            obtain(uri).status = status;
        }
        // The listener is called outside the lock, so it can call back into the map without
        // holding it.
        changed(uri, status);
    }

    public synchronized Status getStatus(String uri) {
        final CacheItem item = items.get(uri);
        // NONE for a uri the map does not hold.
        return item != null ? item.status : Status.NONE;
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        obtain(uri).downloaded = downloaded;
    }

    public synchronized CacheItem getItem(String uri) {
        final CacheItem item = items.get(uri);
        // Returns a placeholder item for a missing uri, so callers never get null.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized int getProgress(String uri) {
        final CacheItem item = items.get(uri);
        return item != null ? item.progress : 0;
    }

    public synchronized void setProgress(String uri, int progress) {
        obtain(uri).progress = progress;
    }

    public void setProgressAndStatus(String uri, int progress, Status status) {
        synchronized (this) {
            final CacheItem item = obtain(uri);
            item.progress = progress;
            item.status = status;
        }
        changed(uri, status);
    }

    // Written under the lock, so a save on another thread sees no half-made change.
    private synchronized void writeObject(ObjectOutputStream out) throws IOException {
        // Holding the lock keeps other threads from changing the map while it is serialized.
        out.defaultWriteObject();
    }
}

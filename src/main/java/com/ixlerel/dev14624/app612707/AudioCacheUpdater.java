/*
 * IntentService that marks one uri as downloaded in a cache file that may not be loaded. It uses
 * the map registered under the file name, otherwise the map read from the file, otherwise a new
 * empty one of the default size. It then writes the map back with AudioCacheSaver.write and
 * broadcasts SAVED or ERROR.
 */
package com.ixlerel.dev14624.app612707;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: marks KEY downloaded
 * in the map of AUDIO_CACHE_FILENAME (the shared table's, else the file's) and writes the file.
 * Reports SAVED (all extras it was given, with KEY and PATH) or ERROR (with KEY).
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Same foreground duty and notification as AudioCacheSaver, under its own notification id.
        AudioCacheSaver.startForeground(this, R.id.audio_cache_updater_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are dropped without a broadcast.
        if (!"com.ixlerel.dev14624.app612707.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        final String fileName = intent.getStringExtra("com.ixlerel.dev14624.app612707.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.ixlerel.dev14624.app612707.extra.KEY");
        final Intent result = new Intent().addCategory(Intent.CATEGORY_DEFAULT);
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
            if (cacheMap == null) {
                // A missing file starts a new map of the default size with no eviction listener,
                // so evictions in it are not reported.
                cacheMap = getFileStreamPath(fileName).exists() ? AudioCacheLoader.read(this, fileName)
                        : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            // downloaded is what mergeFrom and isCached check; the status is set as well for
            // display.
            cacheMap.setDownloaded(key, true);
            // Only a map taken from the shared table can have a status listener; a map read from
            // the file has none.
            cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.write(this, fileName, cacheMap);
            // putExtras copies every extra of the request, so the receiver gets the KEY, the file
            // name and any others that were sent.
            result.setAction("com.ixlerel.dev14624.app612707.AudioCacheUpdater.broadcast.SAVED").putExtras(intent);
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            e.printStackTrace();
            result.setAction("com.ixlerel.dev14624.app612707.AudioCacheUpdater.broadcast.ERROR")
                    .putExtra("com.ixlerel.dev14624.app612707.extra.KEY", key);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}

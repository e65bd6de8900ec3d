/*
 * IntentService that writes the map AudioCacheService holds for a file name to that private file
 * and broadcasts the result. It shares write and its foreground notification with
 * AudioCacheUpdater, and leaves the foreground in onDestroy.
 */
package com.ixlerel.dev14624.app612707;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the cache map AudioCacheService put in its shared table under FILENAME to that file in
 * the app's files folder. Started with startForegroundService, so it goes to the foreground at
 * once. Reports SAVED, CANCELLED (no map to save) or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Static and synchronized, so writes from this service and from AudioCacheUpdater never
     * overlap within the process.
     */
    static synchronized void write(Context context, String fileName, AudioCacheMap cacheMap) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
            out.writeObject(cacheMap);
        }
    }

    // The notification a cache file service shows while it runs in the foreground.
    static void startForeground(android.app.Service service, int id) {
        // Uses the "audio_cache" notification channel; on Android 8 and later that channel has to
        // exist before this notification is shown.
        service.startForeground(id, new NotificationCompat.Builder(service.getApplicationContext(), "audio_cache")
                .setContentTitle(service.getString(R.string.audio_cache_saving))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Goes to the foreground before the intent is queued; startForegroundService requires this
        // soon after the service starts.
        startForeground(this, R.id.audio_cache_saver_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.ixlerel.dev14624.app612707.extra.FILENAME");
        // No map is registered under the name (or the name is null), so nothing is written and
        // CANCELLED is reported.
        final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        String result = "CANCELLED";
        if (cacheMap != null) {
            try {
                // Any existing file is overwritten in MODE_PRIVATE.
                write(this, fileName, cacheMap);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
                // A failed write can leave a partly written file behind.
                result = "ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.ixlerel.dev14624.app612707.AudioCacheSaver.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.ixlerel.dev14624.app612707.extra.FILENAME", fileName));
    }

    @Override
    public void onDestroy() {
        // true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }
}

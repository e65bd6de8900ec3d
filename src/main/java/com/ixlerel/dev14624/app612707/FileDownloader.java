/*
 * An IntentService that downloads a URI to a path, one intent at a time, on its worker thread. Its
 * progress is reported as local broadcasts: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or
 * ERROR, each carrying the request's extras plus FROM_URI. onStartCommand runs on the main thread
 * before an intent is queued. A CANCEL that matches the running download sets the volatile
 * cancelled flags, which DownloadCallback hands back through onProgress. A CANCEL for any other
 * URI marks it in queuedCancels, so onHandleIntent skips that download when it comes up. The
 * CANCEL intent itself is queued too, and its turn only clears the mark.
 */
package com.ixlerel.dev14624.app612707;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FileDownloader extends IntentService {

    /**
     * Set in onCreate, before any intent is handled, and used by every broadcast path.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread for each download and read on the main thread by onStartCommand
     * and onDestroy, hence volatile.
     */
    volatile DownloadCallback progressCallback;
    private volatile boolean cancelled;
    /**
     * Together with fromUri, this describes the download in progress, and onStartCommand compares
     * both against each CANCEL intent.
     */
    private volatile long timestamp;
    private volatile String fromUri;
    // Uris cancelled while queued. Their download is skipped when it comes up; the CANCEL intent,
    // queued after it, clears the mark.
    private final Set<String> queuedCancels = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns null when the URI or path is missing or an IOException occurs. It returns the
     * existing file, without downloading or broadcasting, when overwrite is off. Otherwise it
     * returns the downloaded file. A directory path whose file name cannot be guessed throws
     * IllegalArgumentException to the caller.
     */
    private File downloadFile(String fromUri,
                             String toPath,
                             String acceptHeader,
                             Collection<String> unacceptableMimeTypes,
                             boolean overwrite,
                             Intent sourceIntent) {
        File localFile = null;

        if (fromUri == null || toPath == null) {
            return localFile;
        }

        localFile = new File(toPath);
        // A directory target takes its file name from the URI: a URI ending in /report.pdf with
        // toPath /sdcard/dl yields /sdcard/dl/report.pdf.
        if (localFile.isDirectory()) {
            final String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename != null) {
                localFile = new File(localFile, filename);
            } else {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
        }

        if (!overwrite && localFile.exists()) {
            return localFile;
        }

        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The lock keeps Wi-Fi up during the transfer. Because it is not reference counted, a
        // single release frees it, and a failed acquire is only printed, so the download goes on
        // without it.
        WifiManager.WifiLock wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            if (wifiLock != null) {
                wifiLock.setReferenceCounted(false);

                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            // Start broadcast
            final String filePath = localFile.getAbsolutePath();
            final Intent intent = new Intent();
            intent.setAction("com.ixlerel.dev14624.app612707.FileDownloader.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (sourceIntent != null) {
                intent.putExtras(sourceIntent.getExtras());
            }
            intent.putExtra("com.ixlerel.dev14624.app612707.extra.FROM_URI", fromUri);
            intent.putExtra("com.ixlerel.dev14624.app612707.extra.TO_PATH", filePath);
            broadcastManager.sendBroadcast(intent);

            // A fresh callback for each download means a cancel flag set on an earlier callback
            // cannot affect this one.
            progressCallback = new DownloadCallback(fromUri, new Intent(sourceIntent));
            // Blocks the worker thread until the transfer ends or throws, reporting sizes and
            // progress through the callback.
            FileDownloadManager.download(fromUri, localFile, acceptHeader, unacceptableMimeTypes, progressCallback);
            return localFile;
        } catch (IOException e) {
            e.printStackTrace();
            // A cancelled download that then fails is reported as cancelled only.
            if (!cancelled) broadcastError(fromUri, e.getMessage(), sourceIntent);
        } finally {
            // The finally block releases the lock on success, on IOException and on any other
            // exception alike.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return null;
    }

    final class DownloadCallback implements FileDownloadManager.DownloadProgressListener {

        volatile boolean cancelled;
        private String fromUri;
        private long totalBytes;
        private Intent intent;

        DownloadCallback(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getBufferSize() {
            // Uses 5% of the total size, but never less than 2 MiB: 100,000,000 bytes gives
            // 5,000,000, 10,000,000 bytes gives 2,097,152, and a total still at 0 gives 2,097,152.
            return Math.max((int) (0.05d * this.totalBytes), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // PROGRESS is broadcast only while not cancelled, and the return value reports the
            // cancel state to the downloader on each call.
            if (!cancelled) {
                broadcastProgress(this.fromUri, progressBytes, this.totalBytes, this.intent);
            }

            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    private void broadcastCancelled(String fromUri, Intent sourceIntent) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev14624.app612707.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra("com.ixlerel.dev14624.app612707.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent sourceIntent) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev14624.app612707.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra("com.ixlerel.dev14624.app612707.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev14624.app612707.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastProgress(String fromUri,
            long progressBytes,
            long totalBytes,
            Intent sourceIntent) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev14624.app612707.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra("com.ixlerel.dev14624.app612707.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev14624.app612707.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.ixlerel.dev14624.app612707.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * A transfer still running sees the flag at its next progress report, and onHandleIntent then
     * reports it as cancelled.
     */
    @Override
    public void onDestroy() {
        cancelled = true;
        if (progressCallback != null) {
            progressCallback.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.ixlerel.dev14624.app612707.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            final String cancelUri = intent.getStringExtra("com.ixlerel.dev14624.app612707.extra.FROM_URI");
            // This also drops a mark made for a URI that was never queued, so a stale mark cannot
            // cancel a later request for it.
            if (cancelUri != null) queuedCancels.remove(cancelUri);
            return;
        }
        // A cancel of an earlier download does not carry over to this one.
        cancelled = false;
        fromUri = intent.getStringExtra("com.ixlerel.dev14624.app612707.extra.FROM_URI");
        // A timestamp of 0 means none was given, and onStartCommand treats 0 on either side as a
        // match.
        timestamp = intent.getLongExtra("com.ixlerel.dev14624.app612707.extra.TIMESTAMP", 0);
        final String toPath = intent.getStringExtra("com.ixlerel.dev14624.app612707.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.ixlerel.dev14624.app612707.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.ixlerel.dev14624.app612707.extra.UNACCEPTABLE_MIME_TYPES");
        // A request that omits OVERWRITE replaces any existing file.
        final boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev14624.app612707.extra.OVERWRITE", true);

        // The ERROR broadcast may carry a null FROM_URI here.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // remove both tests and clears the mark, so one mark skips exactly one queued download of
        // that URI.
        if (queuedCancels.remove(fromUri)) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        final File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite,
                intent);

        // cancelled is checked first, so a download stopped part way reports CANCELLED even though
        // a File was returned.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
        } else if (file != null) {
            final String filePath = file.getAbsolutePath();

            final Intent i = new Intent();
            i.setAction("com.ixlerel.dev14624.app612707.FileDownloader.broadcast.DOWNLOADED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                i.putExtras(intent.getExtras());
            }
            i.putExtra("com.ixlerel.dev14624.app612707.extra.FROM_URI", fromUri);
            i.putExtra("com.ixlerel.dev14624.app612707.extra.TO_PATH", filePath);
            broadcastManager.sendBroadcast(i);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.ixlerel.dev14624.app612707.FileDownloader.action.CANCEL")) {
                    final String fromUri = intent.getStringExtra("com.ixlerel.dev14624.app612707.extra.FROM_URI");
                    final long timestamp = intent.getLongExtra("com.ixlerel.dev14624.app612707.extra.TIMESTAMP", 0);

                    // Example: with the running download at 1000, a cancel stamped 900 does not
                    // match, while 1000, 1200 or 0 does.
                    final boolean matchingTimestamp = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                    // && binds tighter than ||, so a null URI cancels whatever is running.
                    // Otherwise the URI must be non-empty, equal the current one and pass the
                    // timestamp test. An empty URI matches neither branch.
                    if (fromUri == null || fromUri.length() > 0 && fromUri.equals(this.fromUri) && matchingTimestamp) {
                        cancelled = true;
                        if (progressCallback != null) {
                            progressCallback.cancelled = true;
                        }
                        // The worker broadcasts CANCELLED once the download stops; the queue
                        // goes on with the next intent.
                    } else if (fromUri.length() > 0) {
                        queuedCancels.add(fromUri);
                    }
                }
            }
        }

        // super queues every intent, CANCEL included, for onHandleIntent in arrival order.
        return super.onStartCommand(intent, flags, startId);
    }
}

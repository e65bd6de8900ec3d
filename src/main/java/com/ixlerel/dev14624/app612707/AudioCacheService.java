/*
 * Runs a started and bound Android service that holds the selected audio cache map, starts
 * downloads through FileDownloader, and loads, saves and merges cache files through
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater. Those helpers answer with local
 * broadcasts. Four inner receivers, registered in onCreate and unregistered in onDestroy, take
 * those answers, update the map, the in-progress set and the foreground count, and then
 * rebroadcast AudioCache events to clients. Each download this service starts takes one hold on a
 * foreground notification, and each end event lets one go; releasing the last hold stops
 * foreground and saves when lastChangeTime is later than lastSavedTime. The static audioCacheMaps
 * table hands maps to and from the helpers by file name, while pendingSaveFile and loadingFile
 * stop the same save or load from starting twice.
 */
package com.ixlerel.dev14624.app612707;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.ixlerel.dev14624.app612707.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers status, progress and path queries from the current cacheMap. Each query falls back to an
 * empty value once onDestroy has set the map to null.
 */
public class AudioCacheService extends Service implements AudioCacheStatus {

    /**
     * A null receiver field means it is not registered. onCreate registers only the null ones and
     * onDestroy sets each back to null, so a receiver is never registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Optional extra observer, called by statusListener after the STATUS_CHANGE broadcast and only
     * when it is non-null.
     */
    private StatusListener listener;
    /**
     * Set in onCreate. It posts progress updates under the same id as the foreground notification,
     * so the shown notification is changed in place.
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and then shared. Each call sets its own content text
     * and progress on it before build, so an earlier call's values stay until they are
     * overwritten.
     */
    private NotificationCompat.Builder notificationBuilder;
    // Number of downloads holding the foreground notification.
    // Foreground is stopped once this drops to zero.
    private int foregroundCount;

    // Used to determine whether or not anything needs to be saved.
    private long lastChangeTime;
    /**
     * Set only when AudioCacheSaverReceiver gets SAVED for the pending file, to the time that save
     * started. Cancelled or failed saves, and changes made while a save runs, stay unsaved, so the
     * next saveIfChanged tries again.
     */
    private long lastSavedTime;

    /**
     * URIs with a live download. Created lazily by addInProgress and reset to null when it becomes
     * empty, so every reader has to test for null, as isInProgress does.
     */
    private Set<String> inProgressFiles;
    /**
     * Name of the cache file the current map belongs to. It stays empty until selectFile runs. It
     * is sent with each download and cancel so FileDownloaderReceiver can tell whether a result
     * belongs to this map.
     */
    private String currentFilename = "";
    /**
     * Name of the save in flight. startSaver refuses a second save with the same name, and each
     * saver broadcast for that name clears it. onCreate sets it to "" before any save can start.
     */
    private String pendingSaveFile;
    // When the save in flight started; changes after it are not yet in the file.
    private long pendingSaveTime;
    /**
     * Name of the load in flight, used by loadFile to skip a duplicate request. The loader
     * receiver clears it when a LOADED, CANCELLED, FILE_NOT_FOUND or ERROR result for that name
     * arrives.
     */
    private String loadingFile;
    /**
     * A load to start once the pending save has finished. All three saver outcomes start it and
     * then clear it, and loadFile clears it when it starts that same name itself.
     */
    private String pendingLoadFile = "";

    /**
     * The size argument given to every AudioCacheMap this service creates.
     */
    @SuppressWarnings("SameReturnValue")
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Each call adds one hold, which releaseForeground or an updater result later takes away.
     * startForeground reuses one notification id, so repeated calls replace the shown notification
     * rather than adding more.
     */
    private void showForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * With a live instance it saves straight away, but only when there are changes. Otherwise it
     * starts the service with SAVE_CACHE and ONLY_IF_CHANGED. A freshly created service has
     * lastChangeTime and lastSavedTime both at 0, and 0 > 0 is false, so that start request does
     * not save anything.
     */
    static void requestSave(Context context, AudioCacheService instance) {
        if (instance != null) {
            instance.saveIfChanged();
        } else { // send save request to start service
            // An explicit component with the application context, so the request works from any
            // caller's context.
            final Intent intent = new Intent("com.ixlerel.dev14624.app612707.AudioCache.action.SAVE_CACHE", null,
                    context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.ixlerel.dev14624.app612707.extra.ONLY_IF_CHANGED", true);
            context.startService(intent);
        }
    }

    // Cache maps by file name.
    private static Map<String, AudioCacheMap> audioCacheMaps;

    /**
     * A null map removes the entry for that name. A null or empty name is ignored, and the table
     * is created on first use. The table is a ConcurrentHashMap, so it can be read and written
     * from different threads.
     */
    @SuppressWarnings("SameParameterValue")
    public static void putCacheMap(String fileName, AudioCacheMap cacheMap) {
        if (fileName == null || fileName.length() == 0) return;

        if (audioCacheMaps == null) {
            audioCacheMaps = new ConcurrentHashMap<>();
        }

        if (audioCacheMaps != null) {
            if (cacheMap != null) {
                audioCacheMaps.put(fileName, cacheMap);
            } else {
                audioCacheMaps.remove(fileName);
            }
        }
    }

    // Remembers that a cache file was not found, so it is not loaded for merging again.
    private static void markNotFound(Context context, String fileName) {
        // The labeled block lets each guard leave early with break. The flag goes under
        // "notfound_" plus the file name in the private "AudioCacheService" preferences, the same
        // key loadAndMerge reads. apply writes it to disk in the background.
        mark:
        {
            if (fileName == null || fileName.length() == 0) break mark;

            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs == null) break mark;

            final SharedPreferences.Editor editor = prefs.edit();
            if (editor == null) break mark;

            editor.putBoolean("notfound_" + fileName, true);
            editor.apply();
        }
    }

    /**
     * The intent carries only the file name, and the map is published under that name in
     * audioCacheMaps before the saver starts. The saver is started as a foreground service.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        if (fileName == null || fileName.length() == 0 || cacheMap == null) return;
        // A save with this name is already running, so none is started. The change that prompted
        // this call stays unsaved, because SAVED sets lastSavedTime to the earlier
        // pendingSaveTime, so a later saveIfChanged tries again.
        if (fileName.equals(pendingSaveFile)) return;

        final Intent intent = new Intent(this, AudioCacheSaver.class);

        putCacheMap(fileName, cacheMap);

        intent.putExtra("com.ixlerel.dev14624.app612707.extra.FILENAME", fileName);
        pendingSaveFile = fileName;
        // The time is taken before the saver starts. Any status change after this moment is later
        // than the lastSavedTime that SAVED will set.
        pendingSaveTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * When a map for the name is already in audioCacheMaps, it becomes current, and with merge set
     * the old map's entries are merged into it. Otherwise an empty placeholder map is published
     * under the name and a load is started. The LOADED result then calls this method again with
     * merge set: if the loader replaced the entry, the placeholder's entries are merged into the
     * loaded map; if the entry is still the placeholder, both are the same map and no merge
     * happens.
     */
    private void selectFile(String fileName, boolean merge) {
        final AudioCacheMap newCacheMap = getCacheMap(fileName);
        if (newCacheMap != null) {
            // A map taken from the table may carry no listeners, for example after onDestroy has
            // cleared them, so the service's listeners are attached again each time a map is
            // selected.
            newCacheMap.evictionListener = evictionListener;
            newCacheMap.statusListener = statusListener;
            if (merge) {
                // merge the current map into the newly selected one
                // optimization: if cacheMap == newCacheMap, then no use merging.
                if (cacheMap != null && newCacheMap != cacheMap) {
                    newCacheMap.mergeFrom(cacheMap);
                }
            }
            cacheMap = newCacheMap;
        } else {
            // The placeholder keeps downloads and status changes working while the file loads in
            // the background.
            cacheMap = new AudioCacheMap(defaultCacheSize(), evictionListener);
            cacheMap.statusListener = statusListener;
            putCacheMap(fileName, cacheMap);
            loadFile(fileName);
        }

        // The name is set even while a load is still pending, so the LOADED broadcast for this
        // name matches currentFilename and gets selected.
        currentFilename = fileName;
    }

    // returns null if an existing map was not found
    @Nullable
    public static AudioCacheMap getCacheMap(String fileName) {
        // A null or empty name, or a table that was never created, gives null, the same as a name
        // that is not in the table.
        if (fileName != null && fileName.length() > 0 && audioCacheMaps != null) {
            return audioCacheMaps.get(fileName);
        }
        return null;
    }

    /**
     * Only the current map is saved, under currentFilename.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Each broadcast helper sends an in-process LocalBroadcastManager intent with CATEGORY_DEFAULT
     * through the manager set in onCreate. This one tells clients where an already cached file is.
     */
    private void broadcastAlreadyInCache(String uri, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev14624.app612707.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev14624.app612707.extra.FROM_URI", uri);
        intent.putExtra("com.ixlerel.dev14624.app612707.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * An ERROR that names the URI and carries a readable message.
     */
    final void broadcastErrorMessage(String uri, String message) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev14624.app612707.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev14624.app612707.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.ixlerel.dev14624.app612707.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * An ERROR with an empty FILE and no message. It is used for failed loads and saves and for
     * download errors that come without a message.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev14624.app612707.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev14624.app612707.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports a cancelled load or save by cache file name.
     */
    final void broadcastCancelled(String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev14624.app612707.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev14624.app612707.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Tells clients that a cache file is in the current map, so they can query getItem again.
     */
    final void broadcastLoaded(String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev14624.app612707.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev14624.app612707.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a cached file was removed, either by deleteCachedFile or by eviction.
     */
    final void broadcastDeleted(String uri, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev14624.app612707.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev14624.app612707.extra.FROM_URI", uri);
        intent.putExtra("com.ixlerel.dev14624.app612707.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a download finished, with its source URI and final path.
     */
    final void broadcastDownloaded(String uri, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev14624.app612707.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev14624.app612707.extra.FROM_URI", uri);
        intent.putExtra("com.ixlerel.dev14624.app612707.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status is sent as its enum name string, not as an enum value.
     */
    private void broadcastStatusChanged(String uri, Status status) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev14624.app612707.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev14624.app612707.extra.STATUS", status.name());
        intent.putExtra("com.ixlerel.dev14624.app612707.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Both times come from System.currentTimeMillis. For example, a change at 1000 with a save
     * started at 1500 gives false, and a later change at 2000 gives true. A change in the same
     * millisecond as the save's start counts as saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSavedTime;
    }

    /**
     * The channel id "audio_cache" matches the channel that onCreate creates on API 26 and later.
     * The icon is the system download icon and the title is the downloading string.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    // set the ICON, ticker, and INFO TEXT
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    // only very first time, allow heading sound/vibration
                    .setOnlyAlertOnce(true)
                    // once set, notification won't be swiped away.
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Null or empty names are ignored, and a name equal to loadingFile is not started again.
     * loadingFile is set before the loader starts, so a result that arrives quickly still matches
     * it.
     */
    final void loadFile(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFile)) { // prevent duplicate loads of the same file
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.ixlerel.dev14624.app612707.extra.FILENAME", fileName);
                loadingFile = fileName;
                startService(intent);
                // Clearing pendingLoadFile here stops the saver receiver from starting this same
                // load a second time.
                if (fileName.equals(pendingLoadFile)) { // prepare for loading of next file
                    pendingLoadFile = "";
                }
            }
        }
    }

    // Save the current cacheMap to the specified fileName
    private void saveFile(String fileName) {
        // Goes through startSaver, so a save already running for this name blocks this one.
        startSaver(fileName, cacheMap);
    }

    // Removes the in-progress mark of a download.
    private void removeInProgress(String uri) {
        // The set goes back to null when it empties, which matches the lazy creation in
        // addInProgress.
        if (inProgressFiles != null) {
            inProgressFiles.remove(uri);
            if (inProgressFiles.isEmpty()) {
                inProgressFiles = null;
            }
        }
    }

    // Releases one hold on the foreground notification; stops foreground when none are left.
    private void releaseForeground() {
        // The count is clamped at zero, so an extra release cannot push it negative. With two
        // holds, a release leaves 1 and foreground stays. With one hold, a release reaches 0,
        // saves if anything changed, and stopForeground(true) also removes the notification.
        foregroundCount--;
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    // Returns the last path segment, accepting both '/' and '\' separators.
    static String getFileName(String path) {
        // '/' is checked first, and '\' is used only when there is no '/'. For example,
        // "C:\music\x.mp3" gives "x.mp3", "a/b\c.mp3" gives "b\c.mp3", "dir/" gives "", and
        // "song.mp3" is returned unchanged.
        if (path == null) {
            return "";
        }
        int index = path.lastIndexOf('/');
        if (index < 0) {
            index = path.lastIndexOf('\\');
        }
        if (index >= 0) {
            index++;
            path = path.substring(index);
        }
        return path;
    }

    // Records a download finished for another cache file in that file.
    private void startUpdater(String cacheFilename, String uri, String path, Intent source) {
        // Nothing happens unless all three strings are non-empty. The source extras are copied
        // first, so AUTOPLAY and AUTOPLAY_INTENT come along, and then the cache file name, KEY and
        // PATH are set on top of them. The updater is started as a foreground service.
        if (cacheFilename != null && cacheFilename.length() > 0 && uri != null && uri.length() > 0
                && path != null && path.length() > 0) {
            final Intent updaterIntent = new Intent("com.ixlerel.dev14624.app612707.AudioCacheUpdater.action.SET_DOWNLOADED",
                    null, getApplicationContext(), AudioCacheUpdater.class);
            if (source != null) {
                updaterIntent.putExtras(source.getExtras());
            }
            updaterIntent.putExtra("com.ixlerel.dev14624.app612707.extra.AUDIO_CACHE_FILENAME", cacheFilename);
            updaterIntent.putExtra("com.ixlerel.dev14624.app612707.extra.KEY", uri);
            updaterIntent.putExtra("com.ixlerel.dev14624.app612707.extra.PATH", path);
            ContextCompat.startForegroundService(this, updaterIntent);
        }
    }

    /**
     * Turns the map's removal callback into a broadcast: DELETED on success, or ERROR with the
     * path in the message on failure.
     */
    private AudioCacheMap.RemoveListener evictionListener = new AudioCacheMap.RemoveListener() {
        @Override
        public void onRemoved(String uri, String path, boolean successful) {
            if (successful) {
                broadcastDeleted(uri, path);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run in source order, so evictionListener is already set here but
     * statusListener is not yet. That is why onCreate attaches statusListener to this map.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), evictionListener);

    /**
     * Every status change stamps lastChangeTime, which is what makes hasUnsavedChanges true, and
     * then goes out as a broadcast and to the optional listener.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(final String uri, Status status) {
            lastChangeTime = System.currentTimeMillis();
            // broadcast this status change to all listeners here
            broadcastStatusChanged(uri, status);
            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    };

    /**
     * Returns true when the URI is already in progress, when it is already cached with its file on
     * disk, or when a new download was started. Returns false when there is no map, the URI is
     * null or empty, or ConnectivityUtils.isAllowed gives false.
     */
    public final boolean startDownload(String uri, boolean overwrite, boolean isStream, @Nullable PendingIntent intent) {
        // a download in progress is not started again
        if (isInProgress(uri)) return true;

        if (cacheMap == null || uri == null || uri.length() == 0) return false;

        // reuse a previously cached file unless overwriting
        if (!overwrite && cacheMap.isCached(uri)) {
            // already cached, send broadcast
            final String path = cacheMap.getFilePath(uri);
            final File file = new File(path);
            if (file.exists()) {
                cacheMap.setStatus(uri, Status.READY);
                // broadcast location of the file
                broadcastAlreadyInCache(uri, path);
                // client has been notified
                return true;
            }
        }

        // The connectivity check comes after the cache check, so a file already on disk is still
        // served when downloads are not allowed.
        if (!ConnectivityUtils.isAllowed()) {
            return false;
        }

        // setup instance notification builder and initialize the notification display
        final NotificationCompat.Builder builder = getNotificationBuilder()
                .setContentText("");

        final Notification notification = builder.build();
        // This hold is taken before the download starts. The end broadcasts for this URI release
        // it again.
        showForegroundNotification(notification);

        // Setting QUEUED here, so that listeners, if any, will be notified.
        cacheMap.setStatus(uri, Status.QUEUED);
        // don't bother checking if it's already there, just ensure it is there
        final File dir = new File(cacheMap.getDirectory());
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        // The temp path is stored in the map, while TO_PATH below is the final file path.
        final String tempPath = cacheMap.createTempPath(uri);
        cacheMap.setTempPath(uri, tempPath);

        final Intent fileIntent = new Intent(this, FileDownloader.class);
        fileIntent.putExtra("com.ixlerel.dev14624.app612707.extra.FROM_URI", uri);
        fileIntent.putExtra("com.ixlerel.dev14624.app612707.extra.TO_PATH", cacheMap.getFilePath(uri));
        fileIntent.putExtra("com.ixlerel.dev14624.app612707.extra.ACCEPT_HEADER", "audio/*");
        // isStream travels as AUTOPLAY. The DOWNLOADED handler sends the autoplay PendingIntent
        // only when that flag is true.
        fileIntent.putExtra("com.ixlerel.dev14624.app612707.extra.AUTOPLAY", isStream);
        // The cache file name comes back with each result, so the receiver can send results meant
        // for an unselected file to the updater.
        fileIntent.putExtra("com.ixlerel.dev14624.app612707.extra.AUDIO_CACHE_FILENAME", currentFilename);
        fileIntent.putExtra("com.ixlerel.dev14624.app612707.extra.TIMESTAMP", System.currentTimeMillis());
        if (intent != null) {
            fileIntent.putExtra("com.ixlerel.dev14624.app612707.extra.AUTOPLAY_INTENT", intent);
        }
        fileIntent.putExtra("com.ixlerel.dev14624.app612707.extra.OVERWRITE", false);
        // Responses of type text/html are listed as unacceptable for this audio download.
        final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        fileIntent.putStringArrayListExtra("com.ixlerel.dev14624.app612707.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

        startService(fileIntent);

        // The URI is added after the downloader is started. The downloader's DOWNLOADING broadcast
        // adds it again, which has no effect because the set keeps no duplicates.
        addInProgress(uri);

        return true;
    }

    /**
     * ArraySet ignores duplicates, so adding the same URI again does not change the set.
     */
    private void addInProgress(String uri) {
        if (inProgressFiles == null) {
            inProgressFiles = new ArraySet<>();
        }
        inProgressFiles.add(uri);
    }

    /**
     * False for a null URI and while the set is null.
     */
    final boolean isInProgress(String uri) {
        return inProgressFiles != null && uri != null && inProgressFiles.contains(uri);
    }

    /**
     * Never overwrites and passes no autoplay intent.
     */
    public final boolean download(String uri, boolean isStream) {
        return startDownload(uri, false, isStream, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items are sent a CANCEL. The outcome returns as a FileDownloader
     * CANCELLED broadcast; an item with no download in this service is marked CANCELLED at once.
     */
    public final void cancelDownload(String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            final Status status = cacheMap.getStatus(uri);
            if (status == Status.QUEUED || status == Status.DOWNLOADING) {
                // A status saved by a process that died mid-download has no download behind it.
                if (!isInProgress(uri)) cacheMap.setStatus(uri, Status.CANCELLED);
                final Intent intent = new Intent("com.ixlerel.dev14624.app612707.FileDownloader.action.CANCEL",
                        null, this.getApplicationContext(),
                        FileDownloader.class);
                intent.putExtra("com.ixlerel.dev14624.app612707.extra.FROM_URI", uri);
                intent.putExtra("com.ixlerel.dev14624.app612707.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.ixlerel.dev14624.app612707.extra.AUDIO_CACHE_FILENAME", currentFilename);
                // The cancel request is sent even when the status was just set to CANCELLED
                // locally. The downloader's CANCELLED result then goes through
                // FileDownloaderReceiver like any other result.
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the URI is cached, even if its path is empty or the later delete
     * fails. The delete runs asynchronously in FileDeleter and its result arrives as a DELETED or
     * ERROR broadcast.
     */
    public final boolean deleteCachedFile(final String uri) {
        if (cacheMap == null || uri == null || uri.length() == 0)
            return false;

        if (cacheMap.isCached(uri)) {
            final String path = cacheMap.getFilePath(uri);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    // The callback may come after onDestroy has cleared the field.
                    final AudioCacheMap map = cacheMap;
                    final FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean successful) {
                            if (successful) {
                                // Marks the entry as not downloaded while keeping it, with status
                                // READY, so it can be downloaded again.
                                map.setDownloaded(uri, false);
                                map.setStatus(uri, Status.READY);
                                broadcastDeleted(uri, path);
                            } else {
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleter.execute(path);
                } else {
                    // keep cache in sync
                    cacheMap.setDownloaded(uri, false);
                    cacheMap.setStatus(uri, Status.READY);
                }
            }
            return true;
        } else {
            return false;
        }
    }

    @NonNull
    public final CacheItem getItem(String uri) {
        // Never null. Once the map has been set to null, CacheItem.empty() is returned.
        return cacheMap != null ? cacheMap.getItem(uri) : CacheItem.empty();
    }

    /**
     * @param uri The uri (web address or file:// uri)
     * @return Whether the item is loaded in the current cache map
     */
    public final boolean isLoaded(String uri) {
        // Loaded means present in the current map. Downloaded files are tested by isCached.
        return cacheMap != null && cacheMap.isLoaded(uri);
    }

    public final boolean isCached(String uri) {
        return cacheMap != null && cacheMap.isCached(uri);
    }

    @Override
    public final Status getStatus(String uri) {
        // NONE, "", "" and "" are the fallbacks for a null map in these getters.
        return cacheMap != null ? cacheMap.getStatus(uri) : Status.NONE;
    }

    public final String getFilePath(String uri) {
        return cacheMap != null ? cacheMap.getFilePath(uri) : "";
    }

    /**
     * Get the currently selected cache directory.
     * If the service has no cache map, this returns the empty string.
     *
     * @return the currently selected cache directory, or the empty string.
     */
    public final String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    /**
     * Returns the temporary path for a file currently being downloaded.
     */
    public final String getTempPath(String uri) {
        return cacheMap != null ? cacheMap.getTempPath(uri) : "";
    }

    @Override
    public final int getProgress(String uri) {
        // -1 stands for "no map" here.
        return cacheMap != null ? cacheMap.getProgress(uri) : -1;
    }

    /**
     * Set the download progress for a file
     *
     * @param uri      the web address or "file://" uri
     * @param progress the progress percent, or zero to reset
     */
    public final void setProgress(String uri, int progress) {
        if (cacheMap != null) {
            // These setters do nothing after onDestroy has set cacheMap to null.
            cacheMap.setProgress(uri, progress);
        }
    }

    /**
     * Set both progress and status for a file at the same time.
     *
     * @param uri      the web address or "file://" uri for the file
     * @param progress the current download progress, as an integer percent
     * @param status   the desired status
     */
    public final void setProgressAndStatus(String uri, int progress, Status status) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(uri, progress, status);
        }
    }

    public final void setStatus(String uri, Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(uri, status);
        }
    }

    public final void setDownloaded(String uri, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(uri, downloaded);
        }
    }

    /**
     * Set in onCreate. All broadcast helpers and receiver registrations use it, so none of them
     * can be used before onCreate runs.
     */
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. This one is low importance, hidden on the
        // lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // replace a missing or empty cache map
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), evictionListener);
        }

        // make sure the cache map reports status changes
        cacheMap.statusListener = statusListener;

        // Each filter lists exactly the actions that its receiver's onReceive compares against,
        // all with CATEGORY_DEFAULT, which the helpers' broadcasts are expected to carry.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev14624.app612707.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ixlerel.dev14624.app612707.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.ixlerel.dev14624.app612707.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.ixlerel.dev14624.app612707.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev14624.app612707.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev14624.app612707.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.ixlerel.dev14624.app612707.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev14624.app612707.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Setting "" means startSaver compares a name against a string rather than null.
                pendingSaveFile = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev14624.app612707.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.ixlerel.dev14624.app612707.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.ixlerel.dev14624.app612707.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev14624.app612707.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Setting "" lets loadFile's duplicate check start the first load.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev14624.app612707.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.ixlerel.dev14624.app612707.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev14624.app612707.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the action. START and SET_ITEM do nothing beyond keeping the service started.
     * A missing or empty FILENAME falls back to currentFilename. START_NOT_STICKY means the system
     * does not recreate the service after killing it unless start requests are still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        if (action.equals("com.ixlerel.dev14624.app612707.AudioCache.action.START")) {
            // starting the service is all that is needed
        } else if (action.equals("com.ixlerel.dev14624.app612707.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.ixlerel.dev14624.app612707.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                fileName = currentFilename;
            }
            // Without ONLY_IF_CHANGED the file is always saved. With it, the file is saved only
            // when lastChangeTime is later than lastSavedTime.
            if (!intent.getBooleanExtra("com.ixlerel.dev14624.app612707.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveFile(fileName);
            }
        } else if (action.equals("com.ixlerel.dev14624.app612707.AudioCache.action.LOAD_CACHE")) {
            final String fileName = intent.getStringExtra("com.ixlerel.dev14624.app612707.extra.FILENAME");
            loadFile((fileName == null || fileName.length() == 0) && currentFilename != null && currentFilename.length() > 0
                    ? currentFilename : fileName);
        } else if (action.equals("com.ixlerel.dev14624.app612707.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.ixlerel.dev14624.app612707.AudioCache.action.DOWNLOAD")) {
            // The DOWNLOAD extras map one to one onto startDownload's parameters.
            startDownload(intent.getStringExtra("com.ixlerel.dev14624.app612707.extra.FROM_URI"),
                    intent.getBooleanExtra("com.ixlerel.dev14624.app612707.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.ixlerel.dev14624.app612707.extra.AUTOPLAY", false),
                    (PendingIntent) intent.getParcelableExtra("com.ixlerel.dev14624.app612707.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.ixlerel.dev14624.app612707.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.ixlerel.dev14624.app612707.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new ServiceBinder wrapping this service is returned for each bind.
        return new ServiceBinder<>(this);
    }

    // allow rebinding
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true means later binds go through onRebind.
        return true;
    }

    /**
     * The receivers are unregistered first, so no helper result can change state while the service
     * shuts down. The final save runs before cacheMap is set to null, because saveIfChanged reads
     * it.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing pendingSaveFile means a save still running for the current name does not
            // block the final saveIfChanged below.
            pendingSaveFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // if there have been changes since the last write...
        saveIfChanged();

        if (cacheMap != null) {
            // The map may stay in audioCacheMaps, so its listeners are detached to stop it calling
            // back into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.evictionListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Handles the updater's results for downloads that were recorded in a cache file other than
     * the current one. SAVED sends the autoplay intent and broadcasts DOWNLOADED. All three
     * actions let go of the URI's in-progress mark and foreground hold if it still has one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ixlerel.dev14624.app612707.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String uri = intent.getStringExtra("com.ixlerel.dev14624.app612707.extra.KEY");
                if (uri == null || uri.length() == 0) return;

                final String path = intent.getStringExtra("com.ixlerel.dev14624.app612707.extra.PATH");

                if (intent.getBooleanExtra("com.ixlerel.dev14624.app612707.extra.AUTOPLAY", false)) {
                    PendingIntent autoplay = intent.getParcelableExtra("com.ixlerel.dev14624.app612707.extra.AUTOPLAY_INTENT");
                    if (autoplay != null) {
                        try {
                            autoplay.send();
                        } catch (PendingIntent.CanceledException ignored) {
                        }
                    }
                }

                // Here the URI is still marked in progress only when the downloader's DOWNLOADED
                // handler did not release it, because the URI was not loaded in the current map.
                // The hold is released here instead. This is the same sequence as removeInProgress
                // followed by releaseForeground.
                if (isInProgress(uri)) {
                    if (inProgressFiles != null) {
                        inProgressFiles.remove(uri);
                        if (inProgressFiles.isEmpty()) {
                            inProgressFiles = null;
                        }
                    }

                    broadcastDownloaded(uri, path);

                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        // save if there have been changes since the last write
                        saveIfChanged();
                        stopForeground(true);
                    }

                } else {
                    // only broadcast to listeners that the file has been downloaded
                    broadcastDownloaded(uri, path);
                }
            } else if ("com.ixlerel.dev14624.app612707.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.ixlerel.dev14624.app612707.extra.KEY");

                if (uri == null || uri.length() == 0) return;

                // A cancelled or failed update still ends the download, so its hold is released in
                // the same way.
                if (isInProgress(uri)) {
                    if (inProgressFiles != null) {
                        inProgressFiles.remove(uri);
                        if (inProgressFiles.isEmpty()) {
                            inProgressFiles = null;
                        }
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.ixlerel.dev14624.app612707.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.ixlerel.dev14624.app612707.extra.KEY");

                if (uri == null || uri.length() == 0) return;

                if (isInProgress(uri)) {
                    if (inProgressFiles != null) {
                        inProgressFiles.remove(uri);
                        if (inProgressFiles.isEmpty()) {
                            inProgressFiles = null;
                        }
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * A result is applied to the current map when its cache file name is the selected one, or when
     * its URI is loaded in the current map. The end actions (DOWNLOADED, CANCELLED, ERROR) then
     * release the in-progress mark and foreground hold where one applies.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String cacheFilename = intent.getStringExtra("com.ixlerel.dev14624.app612707.extra.AUDIO_CACHE_FILENAME");
            // whether the download belongs to the currently selected cache file
            final boolean isCurrent = cacheFilename != null && cacheFilename.equals(currentFilename);

            // DOWNLOADING marks the URI as in progress and passes the event on to clients as an
            // AudioCache DOWNLOADING broadcast.
            if ("com.ixlerel.dev14624.app612707.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra("com.ixlerel.dev14624.app612707.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || cacheMap.isLoaded(uri))) {
                    final String path = intent.getStringExtra("com.ixlerel.dev14624.app612707.extra.TO_PATH");
                    cacheMap.setStatus(uri, Status.DOWNLOADING);
                    addInProgress(uri);
                    final Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.ixlerel.dev14624.app612707.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.ixlerel.dev14624.app612707.extra.FROM_URI", uri);
                    downloadingIntent.putExtra("com.ixlerel.dev14624.app612707.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.ixlerel.dev14624.app612707.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String uri = intent.getStringExtra("com.ixlerel.dev14624.app612707.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // A download for another cache file also updates the current map when the URI
                    // is loaded here, and then falls through to the updater below as well.
                    if (isCurrent || cacheMap.isLoaded(uri)) {
                        final String path = intent.getStringExtra("com.ixlerel.dev14624.app612707.extra.TO_PATH");
                        cacheMap.setDownloaded(uri, true);
                        cacheMap.setStatus(uri, Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.ixlerel.dev14624.app612707.extra.AUTOPLAY", false)) {
                            PendingIntent autoplay = intent.getParcelableExtra("com.ixlerel.dev14624.app612707.extra.AUTOPLAY_INTENT");
                            if (autoplay != null) {
                                try {
                                    autoplay.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // This is read before removeInProgress, because the removal would turn
                        // isInProgress false.
                        final boolean holdsForeground = isCurrent || isInProgress(uri);
                        removeInProgress(uri);
                        broadcastDownloaded(uri, path);
                        if (holdsForeground) {
                            releaseForeground();
                        }
                    }
                    // A result for a file that is not selected is always sent to the updater, so
                    // the download is also recorded in the cache file it was started for.
                    if (!isCurrent) {
                        // record the download in the cache file it was started for
                        final String path = intent.getStringExtra("com.ixlerel.dev14624.app612707.extra.TO_PATH");
                        startUpdater(cacheFilename, uri, path, intent);
                    }
                }
            } else if ("com.ixlerel.dev14624.app612707.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String uri = intent.getStringExtra("com.ixlerel.dev14624.app612707.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || cacheMap.isLoaded(uri))) {
                    // The bytes become notification progress. The content text is the last path
                    // segment, so "/data/x/song.mp3" shows "song.mp3". Posting under the
                    // foreground id updates the one shown notification.
                    final long progressBytes = intent.getLongExtra("com.ixlerel.dev14624.app612707.extra.PROGRESS_BYTES", 0L);
                    final long totalBytes = intent.getLongExtra("com.ixlerel.dev14624.app612707.extra.TOTAL_BYTES", 0L);
                    final String path = intent.getStringExtra("com.ixlerel.dev14624.app612707.extra.TO_PATH");
                    final String name = path != null ? getFileName(path) : "";
                    final Notification notification = getNotificationBuilder().setContentText(name)
                            .setProgress((int) totalBytes, (int) progressBytes, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.ixlerel.dev14624.app612707.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // A cancel for a URI in the current map sets CANCELLED. Its hold is released only
                // when the result belongs to the current file or the URI is still in progress.
                final String uri = intent.getStringExtra("com.ixlerel.dev14624.app612707.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || cacheMap.isLoaded(uri))) {
                    cacheMap.setStatus(uri, Status.CANCELLED);
                    if (isCurrent || isInProgress(uri)) {
                        removeInProgress(uri);
                        releaseForeground();
                    }
                } else if (isInProgress(uri)) {
                    // Started for a cache file that is no longer selected: only its hold is let go.
                    removeInProgress(uri);
                    releaseForeground();
                }
            } else if ("com.ixlerel.dev14624.app612707.FileDownloader.broadcast.ERROR".equals(action)) {
                // A message from the downloader is forwarded when there is one. Otherwise the
                // generic ERROR is sent.
                final String uri = intent.getStringExtra("com.ixlerel.dev14624.app612707.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || cacheMap.isLoaded(uri))) {
                    cacheMap.setStatus(uri, Status.ERROR);
                    final String message = intent.getStringExtra("com.ixlerel.dev14624.app612707.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        broadcastErrorMessage(uri, message);
                    } else {
                        broadcastError();
                    }
                    if (isCurrent || isInProgress(uri)) {
                        removeInProgress(uri);
                        releaseForeground();
                    }
                } else if (isInProgress(uri)) {
                    // Started for a cache file that is no longer selected: only its hold is let go.
                    removeInProgress(uri);
                    releaseForeground();
                }
            }
        }
    }

    /**
     * Handles two kinds of loads. Plain loads from loadFile are accepted only for the current
     * file. MERGE_AND_DELETE loads from loadAndMerge fold another cache file into the current one
     * and then remove that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ixlerel.dev14624.app612707.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String newFile = intent.getStringExtra("com.ixlerel.dev14624.app612707.extra.FILENAME");

                if (newFile == null || newFile.length() == 0) return;

                boolean merged = false;

                // For example, with "a" current, loadAndMerge("b") leads here: b's map gets a's
                // entries, becomes the map stored under "a", b's data file is deleted, notfound_b
                // is set, and the "b" entry is dropped. lastChangeTime then makes the next save
                // write the combined map into "a".
                if (intent.getBooleanExtra("com.ixlerel.dev14624.app612707.extra.MERGE_AND_DELETE", false)) {
                    if (newFile.length() > 0 && !newFile.equals(currentFilename)) {
                        final AudioCacheMap loaded = AudioCacheService.getCacheMap(newFile);
                        if (loaded != null) {
                            loaded.evictionListener = evictionListener;
                            loaded.statusListener = statusListener;
                            // merge the current map into the loaded one
                            if (loaded != cacheMap) {
                                if (cacheMap != null) {
                                    loaded.mergeFrom(cacheMap);
                                }
                            }
                            // The loaded map becomes current but keeps its role under
                            // currentFilename, so saves still go to the current file.
                            cacheMap = loaded;
                            // keep the new map managed by the service
                            putCacheMap(currentFilename, cacheMap);
                            // remove the merged file and mark it as NotFound.
                            final File dataFile = getFileStreamPath(newFile);
                            final String path = dataFile.getAbsolutePath();
                            if (dataFile.exists()) {
                                final FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                    @Override
                                    public void onDeleted(boolean successful) {
                                        // the result is not used
                                    }
                                });
                                deleter.execute(path);
                            }

                            // Recording the file as not found stops loadAndMerge from loading it
                            // again after it is deleted.
                            markNotFound(AudioCacheService.this, newFile);
                            // Finally, remove any other possible entry in the cacheMap to free-up memory
                            if (newFile != null && newFile.length() > 0 && audioCacheMaps != null) {
                                audioCacheMaps.remove(newFile);
                            }
                            merged = true;
                        }
                    }
                    // broadcast loaded here so that users will be aware and call getItem()
                    if (merged) {
                        // Stamping lastChangeTime makes hasUnsavedChanges true, so the merged
                        // result gets saved.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(newFile);
                    }
                } else {
                    // A LOADED result for a file that is no longer current is ignored. For the
                    // current file, selectFile with merge finds the loaded map and folds in any
                    // entries added to the placeholder while the load ran.
                    if (newFile.equals(currentFilename)) {
                        selectFile(newFile, true);

                        if (newFile.equals(pendingLoadFile)) { // prepare for loading of next file
                            pendingLoadFile = "";
                        }

                        // broadcast loaded here so that users will be aware and call getItem()
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(newFile);
                        loadingFile = "";
                    }
                }
            } else if ("com.ixlerel.dev14624.app612707.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only the load this service is waiting for is reported.
                final String filename = intent.getStringExtra("com.ixlerel.dev14624.app612707.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    // only broadcast to listeners that the load was cancelled
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.ixlerel.dev14624.app612707.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.ixlerel.dev14624.app612707.extra.FILENAME");
                // A merge source that does not exist is only remembered as not found. A missing
                // file for a plain load is reported as an error.
                if (intent.getBooleanExtra("com.ixlerel.dev14624.app612707.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.ixlerel.dev14624.app612707.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.ixlerel.dev14624.app612707.extra.FILENAME");
                // Errors during a merge are dropped. Plain load errors are reported only for the
                // load in flight.
                if (!intent.getBooleanExtra("com.ixlerel.dev14624.app612707.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Only results for pendingSaveFile are handled. Each of the three outcomes clears it and then
     * starts any queued pendingLoadFile, so a queued load always runs after the save ends.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ixlerel.dev14624.app612707.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.ixlerel.dev14624.app612707.extra.FILENAME");
                if (filename == null || !filename.equals(pendingSaveFile)) return;

                lastSavedTime = pendingSaveTime;

                // Tells clients that the file was written, under the AudioCache action.
                broadcastManager.sendBroadcast(new Intent("com.ixlerel.dev14624.app612707.AudioCache.broadcast.SAVED")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.ixlerel.dev14624.app612707.extra.FILENAME", filename)
                );
                pendingSaveFile = "";
                // The load is started before pendingLoadFile is cleared. loadFile also clears it
                // when the names match.
                if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                    loadFile(pendingLoadFile);
                    pendingLoadFile = "";
                }
            } else if ("com.ixlerel.dev14624.app612707.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.ixlerel.dev14624.app612707.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFile)) {
                    // only broadcast to listeners that the save was cancelled
                    broadcastCancelled(filename);
                    pendingSaveFile = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadFile(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            } else if ("com.ixlerel.dev14624.app612707.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.ixlerel.dev14624.app612707.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFile)) {
                    broadcastError();
                    pendingSaveFile = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadFile(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Covers several cases. Asking for the current name does nothing. With no current name, the
     * new file is selected and the current map's entries are merged into it. Otherwise the current
     * map is saved under its name and the new file is selected without merging. With no map at
     * all, as after onDestroy, the file is selected without saving.
     */
    public final void switchFile(String fileName) {
        if (fileName.length() <= 0) return;

        if (cacheMap != null) {
            if (fileName.equals(currentFilename)) return;

            // without a current file, select the desired file and merge the current map into it
            if (currentFilename == null || currentFilename.length() <= 0) {
                selectFile(fileName, true);
                return;
            }
            // requires a save of the current map!
            putCacheMap(currentFilename, cacheMap);
            saveFile(currentFilename);
        }
        // select the desired file, not merging
        selectFile(fileName, false);
    }

    /**
     * Skips a file that is already marked as not found and the current file. It starts a
     * MERGE_AND_DELETE load, and AudioCacheLoaderReceiver handles the result. loadingFile is not
     * set, so loadFile's duplicate check does not apply to these loads.
     */
    public final void loadAndMerge(String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;
            if (fileName.length() > 0) {
                final SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + fileName, false);
                }
            }
            if (!notFound && !fileName.equals(currentFilename)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.ixlerel.dev14624.app612707.extra.FILENAME", fileName);
                intent.putExtra("com.ixlerel.dev14624.app612707.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

}

/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one queued intent at a
 * time, driven by LOAD, EXPAND, SAVE and CANCEL actions. Each step records a PlaylistStatus twice:
 * in a volatile field and in private SharedPreferences under "STATUS". The static helpers such as
 * getStatus and isLoadingOrExpanding read the preferences copy from any ContextWrapper, so they
 * work without a reference to the service. Results go out as local broadcasts (loaded, not loaded,
 * expanded, saved, error) carrying the filename, playlist id or status name. The static
 * currentPlaylist is shared state: LOAD and EXPAND replace it, while EXPAND and SAVE read it, so
 * they need an earlier load or a setCurrentPlaylist call. CANCEL is handled on the main thread in
 * onStartCommand, which sets flags that the worker checks after each step.
 */
package com.ixlerel.dev14624.app612707;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1582770673_127fe725d1_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance and is shared with other callers; it stays
     * null until a load, an expand or setCurrentPlaylist sets it.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrors the persisted status; broadcastError and the not-loaded broadcast copy its name into
     * their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing here clears it, so later LOAD or EXPAND intents on the same instance also end as
     * cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Kept in fields so onStartCommand and onDestroy, on the main thread, can cancel the storage
     * or expander that the worker is using.
     */
    private volatile Playlist.PlaylistStorage loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audioplayer_1582770673_127fe725d1_PlaylistManager() {
        super("Audioplayer_1582770673_127fe725d1_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service. The max age of 0 overrides the one-day
     * default in onHandleIntent, and loadPlaylist treats 0 as never stale.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.ixlerel.dev14624.app612707.Audioplayer_1582770673_127fe725d1.PlaylistManager.action.LOAD",
                null, context, Audioplayer_1582770673_127fe725d1_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev14624.app612707.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.ixlerel.dev14624.app612707.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Opens the stored file, compares its timestamp with the time the load started, then reads it.
     * It returns null on cancellation, failure, staleness, a missing file or an I/O error.
     * Example: with a max age of 86,400,000 ms and a file saved 90,000,000 ms before the start,
     * millisecs exceeds the limit and the result is STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        loader = new Playlist.PlaylistStorage();
        if (loader == null) return null;
        try {
            long startTime = System.currentTimeMillis();
            loader.open(this, filename);
            // Returns without changing the status; onHandleIntent then checks loader.isCancelled
            // to report a cancellation.
            if (loader.isCancelled() || loader.hasFailed()) return null;
            long millisecs = startTime - loader.timestamp;
            // A non-positive maximum age means the saved playlist never goes stale
            if (maxAgeMilliSecs > 0 && (millisecs < 0 || millisecs > maxAgeMilliSecs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            Playlist playlist = loader.read(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent sends the loaded broadcast.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    /**
     * Reads the persisted status, so it reflects the last value written even if the service has
     * since stopped mid-task. It returns UNKNOWN when no status was saved. Enum valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = cw.getSharedPreferences("com.ixlerel.dev14624.app612707.Audioplayer_1582770673_127fe725d1.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Every action and broadcast string in this class begins with this prefix.
     */
    public static String getActionPrefix() {
        return "com.ixlerel.dev14624.app612707.Audioplayer_1582770673_127fe725d1.PlaylistManager.";
    }

    /**
     * Replaces the playlist that the next EXPAND or SAVE will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, yields ERROR_SAVING and an error broadcast
     * without touching storage. Otherwise the loader field is replaced by a storage wrapping the
     * playlist. While the status is SAVING, onDestroy leaves it uncancelled.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistStorage(playlist);
        if (loader == null) return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set before the preferences so that broadcastError, called right after, reports
     * the new status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev14624.app612707.Audioplayer_1582770673_127fe725d1.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev14624.app612707.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so getStatus sees the new value as soon as setStatus returns.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences("com.ixlerel.dev14624.app612707.Audioplayer_1582770673_127fe725d1.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Always carries the current status name; the filename and playlist id extras are added only
     * when non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev14624.app612707.Audioplayer_1582770673_127fe725d1.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev14624.app612707.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) intent.putExtra("com.ixlerel.dev14624.app612707.PlaylistManager.extra.FILENAME", filename);
        if (id != null) intent.putExtra("com.ixlerel.dev14624.app612707.PlaylistManager.extra.PLAYLIST_ID", id);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Like the two checks below, this is derived from the persisted status rather than the
     * instance field, so callers can use it without the service instance.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled on destroy; pending or running loads and expansions
        // are.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread; intents are processed strictly in arrival order.
        if (intent == null) return;
        final String action = intent.getAction();
        if ("com.ixlerel.dev14624.app612707.Audioplayer_1582770673_127fe725d1.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.ixlerel.dev14624.app612707.PlaylistManager.extra.FILENAME");
            // Defaults to one day
            final long maxAgeMilliSecs = intent.getLongExtra("com.ixlerel.dev14624.app612707.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    DateUtils.DAY_IN_MILLIS);
            // Empty or missing filename ends the load with ERROR_LOADING before any file access.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
            // Checked after loading, so a cancellation overrides even a successfully read playlist
            // and reports CANCELLED_LOADING.
            if (cancelled
                    || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // On success the shared playlist is replaced before broadcasting. On failure the
            // broadcast carries whatever status loadPlaylist left, for example STALE, NOT_FOUND or
            // ERROR_LOADING.
            if (playlist != null) {
                if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.ixlerel.dev14624.app612707.Audioplayer_1582770673_127fe725d1.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    loadedIntent.putExtra("com.ixlerel.dev14624.app612707.PlaylistManager.extra.FILENAME", filename);
                    loadedIntent.putExtra("com.ixlerel.dev14624.app612707.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
            } else {
                Intent loadFailedIntent = new Intent();
                loadFailedIntent.setAction("com.ixlerel.dev14624.app612707.Audioplayer_1582770673_127fe725d1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                loadFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                loadFailedIntent.putExtra("com.ixlerel.dev14624.app612707.PlaylistManager.extra.STATUS", status.name());
                loadFailedIntent.putExtra("com.ixlerel.dev14624.app612707.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(loadFailedIntent);
            }
        } else if ("com.ixlerel.dev14624.app612707.Audioplayer_1582770673_127fe725d1.PlaylistManager.action.EXPAND".equals(action)) {
            // Builds a new playlist from currentPlaylist's metadata plus four parallel string
            // arrays named by resource ids in the intent.
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist playlistToExpand = currentPlaylist;
            if (playlistToExpand == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlistToExpand.id;
            // Each id defaults to 0, and Resources.getStringArray throws
            // Resources.NotFoundException for an id that does not exist.
            final int resId = intent.getIntExtra("com.ixlerel.dev14624.app612707.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titleResId = intent.getIntExtra("com.ixlerel.dev14624.app612707.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descResId = intent.getIntExtra("com.ixlerel.dev14624.app612707.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra("com.ixlerel.dev14624.app612707.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String filename = intent.getStringExtra("com.ixlerel.dev14624.app612707.PlaylistManager.extra.FILENAME");
            // Saving after expanding needs the flag and a filename that is not empty. A null
            // filename passes this test, and savePlaylist then reports ERROR_SAVING.
            final boolean savePlaylistAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra("com.ixlerel.dev14624.app612707.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Playlist expandedPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistToExpand.id);
                return;
            } else if (playlistToExpand != null) {
                Resources res = getResources();
                if (res != null) {
                    // The expander takes the source playlist's id, title and other metadata, so
                    // the expanded playlist keeps the same identity.
                    expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                    if (expander != null) {
                        String[] files = res.getStringArray(resId);
                        String[] titles = res.getStringArray(titleResId);
                        String[] descs = res.getStringArray(descResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        expander.author = playlistToExpand.author;
                        expander.image = playlistToExpand.image;
                        expander.description = playlistToExpand.description;
                        expander.info = playlistToExpand.info;
                        expander.ownerClass = playlistToExpand.ownerClass;
                        expandedPlaylist = expander.addTracks(files, titles, descs, trackTypes).build();
                    }
                }
            }
            // Catches a cancel that arrived from onStartCommand while the expander was building.
            if ((expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist != null) {
                // The status is set, AudioService is notified and currentPlaylist is replaced
                // before the expanded broadcast goes out.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.ixlerel.dev14624.app612707.Audioplayer_1582770673_127fe725d1.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    expandedIntent.putExtra("com.ixlerel.dev14624.app612707.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    broadcastManager.sendBroadcast(expandedIntent);
                }
                // The save runs on the same worker thread, so any PLAYLIST_SAVED broadcast follows
                // PLAYLIST_EXPANDED.
                if (savePlaylistAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if ("com.ixlerel.dev14624.app612707.Audioplayer_1582770673_127fe725d1.PlaylistManager.action.SAVE".equals(action)) {
            // Saves the shared playlist; if none has been loaded or set, savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra("com.ixlerel.dev14624.app612707.PlaylistManager.extra.FILENAME");
            savePlaylist(playlist, filename);
        } else if ("com.ixlerel.dev14624.app612707.Audioplayer_1582770673_127fe725d1.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here rather than in onHandleIntent, which only runs after the queued work
        if (intent != null && "com.ixlerel.dev14624.app612707.Audioplayer_1582770673_127fe725d1.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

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

/**
 * An IntentService for loading, saving and expanding playlists.
 */
public class Audioplayer_1582770685_4b50484168_PlaylistManager extends IntentService {

    /**
     * Namespace specific prefix for action and broadcast names.
     */
    private static final String PREFIX =
            "com.ixlerel.dev14624.app612707.Audioplayer_1582770685_4b50484168.PlaylistManager.";

    /**
     * Prefix for extra names.
     */
    private static final String EXTRA_PREFIX =
            "com.ixlerel.dev14624.app612707.PlaylistManager.";

    /**
     * Name of the {@link SharedPreferences} file holding the status.
     */
    private static final String PREFS_NAME =
            "com.ixlerel.dev14624.app612707.Audioplayer_1582770685_4b50484168.PlaylistManager";

    // actions
    private static final String ACTION_LOAD =
            PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND =
            PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE =
            PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL =
            PREFIX + "action.CANCEL";

    // broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED =
            PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            PREFIX + "broadcast.ERROR";

    // extra names
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    // SharedPreferences keys
    private static final String PREF_STATUS = "STATUS";

    // the following may be accessed from multiple threads
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the worker thread but read in onStartCommand and onDestroy on the main thread, so
     * volatile keeps the values visible across threads.
     */
    private volatile Playlist.PlaylistStorage playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;

    // internal broadcast manager for service related broadcasts
    private LocalBroadcastManager broadcastManager;

    // current in-memory playlist
    private static Playlist currentPlaylist;

    /**
     * Used to create an Intent for loading a playlist.
     * @param context Context
     * @param filename The filename of playlist
     * @return the {@link Intent}
     */
    static Intent newLoadIntent(final Context context, final String filename) {
        // Explicit intent aimed at this service; onHandleIntent picks the work by action name.
        final Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1582770685_4b50484168_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // no maximum age
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Creates a {@link Audioplayer_1582770685_4b50484168_PlaylistManager} worker thread.
     */
    public Audioplayer_1582770685_4b50484168_PlaylistManager() {
        // The simple class name becomes the name of the IntentService worker thread.
        super(Audioplayer_1582770685_4b50484168_PlaylistManager.class.getSimpleName());
    }

    /**
     * Load playlist from internal storage unless the stored file has exceeded the given maximum age.
     * @param filename Playlist filename.
     * @param maxAgeMilliseconds Max age of the stored file. Zero or less means no limit.
     * @return the loaded play list
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
        Playlist playlist = null;
        // The store goes into the field before open(), so a cancel from onStartCommand or
        // onDestroy can mark it while it is still reading.
        playlistStore = new Playlist.PlaylistStorage();
        if (playlistStore != null) {
            try {
                // The time is taken before open(), so the age is measured from when loading began.
                final long nowMillis = System.currentTimeMillis();
                playlistStore.open(this, filename);
                // A cancelled or failed open returns null without changing the status, which stays
                // LOADING from onHandleIntent.
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    // Example: a file stored 2 hours ago has an age of 7,200,000 ms. That is
                    // within an 86,400,000 ms limit, so it loads as FRESH. With a limit set, a
                    // negative age (a timestamp later than now) counts as STALE.
                    final long ageMillis = nowMillis - playlistStore.timestamp;
                    if (maxAgeMilliseconds <= 0L || (ageMillis >= 0L && ageMillis <= maxAgeMilliseconds)) {
                        playlist = playlistStore.read(this);
                        // FRESH is set only after read() returns. If read() throws, the status
                        // becomes ERROR_LOADING.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (final FileNotFoundException e) {
                // FileNotFoundException is an IOException, so it must be caught first. A missing
                // file is reported as NOT_FOUND, not as a load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the current playlist manager status.
     * @param context Context
     * @return the playlist manager status
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This reads the persisted value rather than the field, so static callers need no service
        // instance. The value reflects the last status set, not whether work is running now.
        final SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            // Statuses are stored by enum name. Renaming a PlaylistStatus constant makes valueOf
            // throw IllegalArgumentException for values already stored.
            status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns the namespace specific prefix for action names.
     * @return the prefix
     */
    public static String getActionPrefix() {
        return PREFIX;
    }

    /**
     * Sets the new current playlist.
     * @param currentPlaylist Playlist
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1582770685_4b50484168_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Save playlist to internal storage.
     * @param playlist Playlist
     * @param filename Playlist filename
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set before writing. onDestroy checks it and leaves the store uncancelled
            // during a write.
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistStorage(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    // Returning here skips the error path below.
                    return;
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Save the current playlist manager status.
     * @param status New status.
     */
    private void setStatus(final PlaylistStatus status) {
        // The field is updated first because broadcastError and the not-loaded broadcast read it
        // for EXTRA_STATUS. Callers must therefore set the status before broadcasting.
        this.status = status;
        savePreference(PREF_STATUS, status);
    }

    /**
     * Broadcast a saved playlist.
     * @param filename Filename of the saved playlist
     */
    private void broadcastPlaylistSaved(final String filename) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Save playlist manager status to {@link SharedPreferences}.
     * @param key Preference key.
     * @param status New status.
     */
    private void savePreference(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns. Blocking is acceptable on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast PlaylistManager error.
     * If playlist was loaded from file, filename is non-null.
     * If playlist was already loaded, playlist id is non-null.
     * @param filename Playlist's filename.
     * @param playlistId Playlist's id.
     */
    private void broadcastError(final String filename, final String playlistId) {
        // broadcast error
        final Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Returns the loaded current playlist.
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns true if playlist manager is currently expanding a playlist.
     * @param context Context
     * @return True if expanding
     */
    static boolean isExpanding(final ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if playlist manager is currently loading or expanding a playlist.
     * @param context Context
     * @return True if loading or expanding
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if playlist manager is currently saving or expanding a playlist.
     * @param context Context
     * @return True if saving or expanding
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast in this class goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the store is not marked cancelled, so a write in progress is left to
        // finish.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
                playlistStore.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * When an intent is handled, a PlaylistManager broadcast with the new status
     * and some more info gets sent.
     * Note that only one worker thread can
     * run at the same time.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // When the max-age extra is absent, 86,400,000 ms (24 × 60 × 60 × 1000) applies.
                // newLoadIntent always passes 0 instead.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // one day by default
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                // A null or empty filename reports ERROR_LOADING without touching storage.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Cancellation is checked after loading, so a cancel that arrives mid-load
                    // overrides any result.
                    if (cancelled ||
                            (playlistStore != null && playlistStore.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // The EXTRA_STATUS value carries the reason loadPlaylist left, such as
                        // STALE, NOT_FOUND or ERROR_LOADING.
                        if (playlist == null) {
                            // broadcast playlist could not be loaded
                            final Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(i);
                        } else {
                            // broadcast playlist was successfully loaded
                            if (playlist != null) {
                                final Intent i = new Intent();
                                i.setAction(BROADCAST_PLAYLIST_LOADED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before sending, so receivers calling getCurrentPlaylist
                                // see the new playlist.
                                currentPlaylist = playlist;
                                i.putExtra(EXTRA_FILENAME, filename);
                                i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(i);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Persisted first so isExpanding, isLoadingOrExpanding and isSavingOrExpanding
                // report it while the work runs.
                setStatus(PlaylistStatus.EXPANDING);
                // playlist must already be loaded!
                Playlist playlist = currentPlaylist;
                // Without a loaded playlist, expansion fails with no id in the error broadcast.
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // All four array resource ids must be supplied. 0 is not a valid resource id,
                    // and getStringArray throws Resources.NotFoundException for it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both a non-empty filename and the flag. A null filename passes
                    // this test and is then rejected by savePlaylist with ERROR_SAVING.
                    final boolean saveAfterExpanding = !("".equals(filename))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // check if cancelled before expanding started
                    Playlist expanded = null;
                    // Set by onStartCommand on the main thread; volatile makes it visible here.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                // Stored in the field before building, so a cancel can reach the
                                // expander during addTracks and build.
                                playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (playlistExpander != null) {
                                    final String[] files = res.getStringArray(filesResId);
                                    final String[] titles = res.getStringArray(titlesResId);
                                    final String[] descriptions = res.getStringArray(descriptionsResId);
                                    final String[] trackTypes = res.getStringArray(trackTypesResId);
                                    // Metadata comes from the loaded playlist; tracks come from
                                    // the resource arrays.
                                    playlistExpander.description = playlist.description;
                                    playlistExpander.image = playlist.image;
                                    playlistExpander.author = playlist.author;
                                    playlistExpander.info = playlist.info;
                                    playlistExpander.ownerClass = playlist.ownerClass;
                                    expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // The cancel check comes first, so a cancelled expansion is reported even when
                    // build returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Switched before sending, so receivers calling getCurrentPlaylist get
                            // the expanded playlist.
                            currentPlaylist = expanded;
                            i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        // The save runs after the expanded broadcast, so receivers get EXPANDED
                        // first, then SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // playlist must already be loaded!
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread as each intent arrives, so a cancel takes
            // effect even while the worker is busy with an earlier intent.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf() without a start id stops the service even with intents still queued.
                // onDestroy then cancels work that is still pending or running.
                stopSelf();
            }
        }
        // The cancel intent is still queued, but onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

}

/*
 * Runs audio playback in the background. onStartCommand maps action strings to startPlayback,
 * pause, stop, skip, previous and rewind, and each track goes through prepare into a fresh
 * AudioPlayer whose prepared, completion and error callbacks come back here. Every state change
 * passes through setPlaybackState, which copies the state into the playlist and broadcasts it
 * locally with the player type and current item; track, title, position and error changes are
 * broadcast as well. A PLAY naming a playlist the service doesn't hold is parked, the playlist's
 * load intent is fired, and playback resumes in playlistReceiver from the static managedPlaylist.
 * The notification is rebuilt on each state change and keeps the service in the foreground only
 * while a track is preparing or playing.
 */
package com.ixlerel.dev14624.app612707;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The background audio player. The screens start it with actions (play a track of a playlist,
 * pause, stop, next, previous...), bind to it to read its state, and follow it through local
 * broadcasts. While it plays it is a foreground service with a notification that carries the
 * track title and the controls.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** Player states; the names are stored and broadcast, so they must not change. */
    public enum PlaybackState {
        /**
         * Set while a track loads, until the player reports onPrepared.
         */
        Preparing,
        /**
         * The initial state, and the state after stop, including a failed track; no player exists
         * then.
         */
        Stopped,
        Playing,
        /**
         * Can also hold a player still preparing, which then stays paused when onPrepared arrives.
         */
        Paused
    }

    /** Whether the service holds audio focus. */
    enum AudioFocus {
        NoFocus,
        Focused
    }

    /**
     * Prefix shared by every action, broadcast and extra name below.
     */
    private static final String P = "com.ixlerel.dev14624.app612707.";
    /**
     * Actions accepted by onStartCommand, sent by the screens and by the notification buttons.
     */
    private static final String ACTION_PLAY = P + "audio.action.PLAY";
    private static final String ACTION_PAUSE = P + "audio.action.PAUSE";
    private static final String ACTION_STOP = P + "audio.action.STOP";
    private static final String ACTION_NEXT = P + "audio.action.NEXT";
    private static final String ACTION_PREV = P + "audio.action.PREV";
    private static final String ACTION_REWIND = P + "audio.action.REWIND";

    /**
     * Local broadcasts for the screens; each carries CATEGORY_DEFAULT, so a receiver's filter must
     * list that category to match.
     */
    static final String BROADCAST_STATE_CHANGED = P + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = P + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = P + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = P + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_ERROR = P + "broadcast.ERROR";

    /**
     * Extras read from PLAY (track index, seek, player type, playlist id, manager prefix, load
     * intent, title) and put on the broadcasts.
     */
    static final String EXTRA_TRACK_INDEX = P + "extra.TRACK_INDEX";
    static final String EXTRA_SEEK_TO = P + "extra.SEEK_TO";
    static final String EXTRA_PLAYER_TYPE = P + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = P + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = P + "extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = P + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_TITLE = P + "extra.TITLE";
    static final String EXTRA_STATE = P + "extra.STATE";
    static final String EXTRA_CURRENT_ITEM = P + "extra.CURRENT_ITEM";
    static final String EXTRA_FILE = P + "extra.FILE";
    static final String EXTRA_SEEK_POSITION = P + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = P + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = P + "extra.ERROR_MESSAGE";

    /**
     * Notification channel id; onCreate creates the channel on Android 8 and later.
     */
    private static final String CHANNEL_ID = "audio_playback";
    /** getPlaybackMode(): 0 plays on through the playlist, 1 plays one clip and stops. */
    static final int PLAYBACK_MODE_SINGLE = 1;
    /** getPlaybackStyle(): 2 gives the notification a rewind button in place of previous. */
    static final int PLAYBACK_STYLE_CLIPS = 2;
    /**
     * Errors retried for a streaming track, counted in retryCount across repeated prepare calls.
     */
    private static final int MAX_RETRIES = 2;
    /**
     * Interval of the position broadcasts while playing.
     */
    private static final long POSITION_INTERVAL_MILLIS = 1000;

    /** The playlist a playlist manager loaded or expanded last. */
    static volatile Playlist managedPlaylist;

    /**
     * Called by a playlist manager when it has read a playlist from its file.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        // Only stores the playlist; playlistReceiver or the next PLAY that finds no playlist picks
        // it up.
        managedPlaylist = playlist;
    }

    /**
     * Called by a playlist manager with the playlist it has just expanded.
     */
    static void onPlaylistExpanded(final Playlist playlist) {
        managedPlaylist = playlist;
    }

    /** Stream errors retried on the current track; the screens reset it before each play. */
    public int retryCount = 0;
    /** The kind of screen that started playback (0 music player, 2 podcast); broadcast with the state. */
    public int playerType = 0;
    /** The playlist index of the current track, -1 for none. */
    public int currentTrackIndex = -1;

    /**
     * The last state given to setPlaybackState; the notification, the ticker and the pause and
     * resume logic all branch on it.
     */
    protected PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * Null while no track is loaded; prepare always replaces it with a new AudioPlayer instead of
     * reusing one.
     */
    protected AudioPlayer player = null;
    /**
     * Only requestFocus, abandonFocus and a permanent focus loss change it.
     */
    AudioFocus audioFocus = AudioFocus.NoFocus;
    AudioFocusHelper focusHelper = null;
    private AudioFocusRequest playbackFocusRequest = null;

    private Playlist playlist = null;
    /**
     * The item being loaded or played; it can be a uri from outside the playlist (playUrl), and
     * currentTrackIndex is then -1.
     */
    private AudioItem currentItem = null;
    /**
     * Never null, because setNowPlayingText turns null into empty text.
     */
    private String nowPlayingText = "";
    /**
     * True only while the source is a remote uri played without a cached copy; only then are
     * errors retried.
     */
    private boolean streaming = false;
    /** Whether a remote track the offline cache holds is played from its downloaded file. */
    private boolean cacheEnabled = true;
    private boolean autoStart = true;
    /**
     * Set by a pause the user didn't ask for (a transient focus loss), so the returning focus
     * resumes; cleared by a user pause, by stop, and once used.
     */
    private boolean resumeOnFocusGain = false;
    /**
     * A seek in milliseconds to apply when the player starts, -1 for none; prepare sets it from
     * PLAY, seekTo sets it while preparing, and startPlayer consumes it.
     */
    private int pendingSeekTo = -1;
    /**
     * A PLAY parked until its playlist arrives; it is non-null exactly while playlistReceiver is
     * registered.
     */
    private Intent pendingPlayIntent = null;

    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Main-looper handler that drives the position ticker.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // Re-posts itself only while playing, so any other state ends the loop at its next
            // run; onPlaybackStarted starts it again.
            if (playbackState == PlaybackState.Playing && player != null) {
                onTrackPosition(currentItem.uri, player.getCurrentPosition());
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    /**
     * Waits for the playlist manager a PLAY named, when the playlist had to be loaded first.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The parked PLAY is taken and cleared and the receiver unregisters itself, so a
            // single answer from the manager ends the wait.
            final Intent playIntent = pendingPlayIntent;
            pendingPlayIntent = null;
            broadcastManager.unregisterReceiver(this);
            final Playlist loaded = managedPlaylist;
            // Only a PLAYLIST_LOADED whose playlist id matches the parked PLAY starts playback;
            // PLAYLIST_NOT_LOADED, the manager's ERROR or another playlist end in the no-track
            // error.
            if (playIntent != null && intent.getAction().endsWith("broadcast.PLAYLIST_LOADED")
                    && loaded != null && loaded.id != null
                    && loaded.id.equals(playIntent.getStringExtra(EXTRA_PLAYLIST_ID))) {
                setPlaylist(loaded);
                // startPlayback now finds the playlist id equal to the PLAY's id, so it doesn't
                // wait again.
                startPlayback(playIntent);
            } else if (playIntent != null) {
                broadcastError(getString(R.string.audio_error_no_track));
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        focusHelper = new AudioFocusHelper(this, this);
        // Channels exist only from Android 8 (API 26); earlier versions ignore the builder's
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Stops the ticker, drops a parked PLAY and its receiver, frees the player and gives back
        // focus.
        handler.removeCallbacks(positionUpdater);
        dropPendingPlay();
        releasePlayer();
        abandonFocus();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service, through which the screens call
        // the getters below.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // START only binds; unknown actions do nothing.
        if (intent != null) {
            final String action = intent.getAction();
            // Compared through the overridable getters, so a subclass that answers to other action
            // strings only has to override them.
            if (getPlayAction().equals(action)) {
                startPlayback(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getNextAction().equals(action)) {
                skip();
            } else if (getPrevAction().equals(action)) {
                previous();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        // NOT_STICKY: the system doesn't restart the service after killing its process.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getRewindAction() {
        return ACTION_REWIND;
    }

    /** 0: play on through the playlist; 1: play one clip, then stop. */
    int getPlaybackMode() {
        // Always 0 here; a subclass returning PLAYBACK_MODE_SINGLE makes onCompletion stop after
        // each track.
        return 0;
    }

    /** 0: the notification has previous and next; 2: rewind and next. */
    int getPlaybackStyle() {
        // Always 0 here; returning PLAYBACK_STYLE_CLIPS puts rewind in place of previous in the
        // notification.
        return 0;
    }

    // ---- actions ----

    /**
     * PLAY: the track at TRACK_INDEX (else the playlist's current one) of the service's playlist.
     * A PLAY naming another playlist (PLAYLIST_ID) first has that playlist loaded through its
     * PLAYLIST_LOAD_INTENT. The track already loaded goes on where it is, or resumes if paused.
     */
    void startPlayback(final Intent intent) {
        // Keeps the previous player type when the PLAY carries none.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A service with no playlist adopts the managed one when the PLAY names no playlist or
        // names that one.
        if (playlist == null && managedPlaylist != null
                && (playlistId == null || playlistId.equals(managedPlaylist.id))) {
            playlist = managedPlaylist;
        }
        // A different playlist id waits for a load only if the PLAY carries a load intent and a
        // manager prefix; otherwise playback goes on with the playlist the service holds.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))
                && waitForPlaylist(intent)) {
            return;
        }
        // A PLAY arriving now supersedes any earlier parked one.
        dropPendingPlay();
        if (playlist == null) {
            broadcastError(getString(R.string.audio_error_no_track));
            return;
        }
        // With no TRACK_INDEX and current index 3, track 3 plays; an index the playlist rejects
        // ends in the no-track error.
        final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        final int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        if (!playlist.isValidIndex(index)) {
            broadcastError(getString(R.string.audio_error_no_track));
            return;
        }
        final AudioItem item = playlist.getItem(index);
        // The same track still loaded (same index and item, not stopped) is not reloaded: only the
        // seek and, if paused, a resume apply, so a repeated PLAY doesn't restart it.
        if (player != null && index == currentTrackIndex && AudioItem.isSame(item, currentItem)
                && playbackState != PlaybackState.Stopped) {
            if (seekTo >= 0) {
                seekTo(seekTo);
            }
            if (playbackState == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        // Made current before playTrack, so the playlist's index and currentTrackIndex agree.
        playlist.setCurrentIndex(index);
        playTrack(index, seekTo);
    }

    /**
     * Sends the PLAY's playlist load request and keeps the PLAY until the manager answers.
     */
    private boolean waitForPlaylist(final Intent intent) {
        // Both extras are needed; without either, the PLAY isn't parked and startPlayback goes on
        // with its current playlist.
        final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        final String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (loadIntent == null || managerPrefix == null) {
            return false;
        }
        // Only one PLAY waits at a time, so an earlier one is dropped and the receiver is
        // registered afresh.
        dropPendingPlay();
        pendingPlayIntent = intent;
        // The manager's broadcasts are named by its prefix; listing CATEGORY_DEFAULT lets
        // broadcasts that carry it match, and ones without categories still match.
        final IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistReceiver, filter);
        final String title = intent.getStringExtra(EXTRA_TITLE);
        if (title != null) {
            // Shows the PLAY's title as the now-playing text while the playlist loads.
            setNowPlayingText(title);
        }
        try {
            // The manager answers by broadcast; startPlayback returns meanwhile and nothing plays.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A canceled load intent undoes the parking, and startPlayback goes on as if no load
            // were possible.
            dropPendingPlay();
            return false;
        }
        return true;
    }

    /** Forgets a PLAY still waiting for its playlist. */
    private void dropPendingPlay() {
        if (pendingPlayIntent != null) {
            pendingPlayIntent = null;
            broadcastManager.unregisterReceiver(playlistReceiver);
        }
    }

    /**
     * Pauses playback. A pause the user asked for is not undone when audio focus comes back.
     */
    void pause(final boolean byUser) {
        // A pause while Preparing leaves the player loading; onPrepared then sees Paused and
        // doesn't start it.
        if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing) {
            // A transient focus loss calls pause(false) and sets this true, so focus gain resumes;
            // a user pause sets it false.
            resumeOnFocusGain = !byUser;
            if (player != null) {
                // AudioPlayer.pause only acts on a started or paused player, so a preparing one is
                // left alone.
                player.pause();
            }
            setPlaybackState(PlaybackState.Paused);
            onPlaybackPaused();
            updateNotification(getNowPlayingText());
        }
    }

    /**
     * Unlike pause, ignores a preparing track, and the pause doesn't count as the user's, so
     * returning focus may resume it.
     */
    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            pause(false);
        }
    }

    /**
     * Resumes only from Paused, and goes through startPlayback so a different track in the intent
     * still applies.
     */
    void playIfPaused(final Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            startPlayback(intent);
        }
    }

    void stop() {
        dropPendingPlay();
        releasePlayer();
        streaming = false;
        resumeOnFocusGain = false;
        setPlaybackState(PlaybackState.Stopped);
        onPlaybackStopped();
        abandonFocus();
        stopForeground(true);
        // stopForeground(true) removes only the foreground notification; cancel also clears the
        // one a pause left posted with notify.
        notificationManager.cancel(R.id.audio_playback_notification);
        // The service ends only once no screen is bound; a bound screen keeps it alive until it
        // unbinds.
        stopSelf();
    }

    /** Next track of the playlist, as the user asked. */
    void skip() {
        if (playlist != null && playlist.size() > 0) {
            // MANUAL lets the playlist pick the next index for a user skip; playTrack stops
            // playback if that index is invalid.
            playlist.next(Playlist.AdvanceReason.MANUAL);
            playTrack(playlist.getCurrentIndex(), -1);
        }
    }

    void previous() {
        if (playlist != null && playlist.size() > 0) {
            playlist.previous();
            playTrack(playlist.getCurrentIndex(), -1);
        }
    }

    /** Back to the start of the current track. */
    void rewind() {
        // As with seekTo, it applies only to a player that can seek, or is kept for the start
        // while preparing.
        seekTo(0);
    }

    /**
     * URL: plays the intent's data uri, a track of the playlist if it holds that uri.
     */
    void playUrl(final Intent intent) {
        final String url = intent.getDataString();
        if (url == null) {
            return;
        }
        // A uri the playlist holds plays as that track; any other uri becomes a one-off item.
        final int index = playlist != null ? playlist.indexOf(url) : -1;
        if (index >= 0) {
            playlist.setCurrentIndex(index);
            playTrack(index, -1);
        } else {
            // -1 marks a track from outside the playlist, so onCompletion stops after it instead
            // of advancing.
            currentTrackIndex = -1;
            // The uri serves as the title too; a uri starting with http (https included) is remote
            // and so gets error retries, and anything else is a local file.
            prepare(new AudioItem(url, url, null,
                    url.startsWith("http") ? AudioItem.Type.REMOTE : AudioItem.Type.LOCAL_FILE), -1);
        }
    }

    public void seekTo(final int millis) {
        // Applied now only when the player can seek; while preparing it is kept for startPlayer,
        // and in other states it is dropped.
        if (player != null && player.canExecute(AudioPlayer.Command.SEEK_TO)) {
            player.seekTo(millis);
            // Broadcasts the new position at once, so the screens' progress moves without waiting
            // for the next tick.
            onTrackPosition(currentItem.uri, millis);
        } else if (playbackState == PlaybackState.Preparing) {
            pendingSeekTo = millis;
        }
    }

    // ---- playback ----

    private void playTrack(final int index, final int seekTo) {
        // An index outside the playlist, such as after next at the end, stops playback.
        if (!playlist.isValidIndex(index)) {
            stop();
            return;
        }
        currentTrackIndex = index;
        // prepare runs before TRACK_CHANGED is sent, so receivers already see Preparing and the
        // new item.
        prepare(playlist.getItem(index), seekTo);
        final Intent intent = new Intent(BROADCAST_TRACK_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_TRACK_INDEX, index);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Loads the item into a new player: an asset of the playlist's folder, a local file, a remote
     * URL or, with the cache enabled, the remote URL's downloaded copy. onPrepared goes on from there.
     */
    private void prepare(final AudioItem item, final int seekTo) {
        // The ticker stops and the old player is released before the new one is made, so only one
        // MediaPlayer exists at a time.
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        currentItem = item;
        // Overwrites any pending seek, so a seek meant for the previous track is lost.
        pendingSeekTo = seekTo;
        setNowPlayingText(getTrackTitle());
        setPlaybackState(PlaybackState.Preparing);
        updateNotification(getNowPlayingText());
        player = new AudioPlayer(this, this);
        try {
            if (item.isAsset()) {
                final String folder = playlist != null ? playlist.folder : null;
                // Folder music and uri a.mp3 open the asset music/a.mp3; with no folder, a.mp3.
                player.setDataSource(getAssets().openFd(
                        folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri));
                streaming = false;
            } else {
                // The cache is looked up only for remote items with the cache enabled; an asset or
                // local file never counts as streaming.
                final String cachedFile = cacheEnabled && item.isRemote() ? cachedFile(item.uri) : null;
                player.setDataSource(cachedFile != null ? cachedFile : item.uri);
                // A cached copy counts as local, so its errors are not retried.
                streaming = cachedFile == null && item.isRemote();
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught too, because setDataSource and prepareAsync can throw
            // IllegalStateException or IllegalArgumentException; both paths end in the
            // unable-to-play error.
            failed();
        }
    }

    /** The downloaded copy of uri in the screens' offline cache (audio_cache.dat), else null. */
    private static String cachedFile(final String uri) {
        // A null map, an uncached uri or a path that is no longer a file all give null, and the
        // uri is then streamed.
        final AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        final String path = cacheMap != null && cacheMap.isCached(uri) ? cacheMap.getFilePath(uri) : null;
        return path != null && new File(path).isFile() ? path : null;
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        // A track prepared while paused, or with autoStart off, waits in Paused until resume or a
        // later PLAY starts it.
        if (!autoStart || playbackState == PlaybackState.Paused) {
            setPlaybackState(PlaybackState.Paused);
            updateNotification(getNowPlayingText());
            return;
        }
        setPlaybackState(PlaybackState.Playing);
        // Shows the bare track title here, where other updates show the now-playing text.
        updateNotification(getTrackTitle());
        startPlayer();
    }

    /** Starts (or resumes) the prepared player with audio focus, at a pending SEEK_TO if any. */
    void startPlayer() {
        // Playback starts whether or not the focus request is granted.
        requestFocus();
        if (pendingSeekTo >= 0) {
            // Applied and cleared before start, so playback begins at that position; -1 plays from
            // where the player is.
            player.seekTo(pendingSeekTo);
            pendingSeekTo = -1;
        }
        player.start();
        onPlaybackStarted();
    }

    private void resume() {
        // An unprepared player goes back to Preparing, and onPrepared starts it unless autoStart
        // is off.
        if (player != null && player.isPrepared()) {
            setPlaybackState(PlaybackState.Playing);
            updateNotification(getNowPlayingText());
            startPlayer();
        } else if (player != null) {
            setPlaybackState(PlaybackState.Preparing);
        }
    }

    /**
     * At the end of a track: the next one per the playlist's repeat and shuffle modes, or stop.
     */
    @Override
    public void onCompletion(final MediaPlayer mp) {
        onPlaybackCompleted();
        // Single-clip mode, no playlist, or a track from outside the playlist (index -1) ends the
        // service after one track.
        if (getPlaybackMode() == PLAYBACK_MODE_SINGLE || playlist == null || currentTrackIndex < 0) {
            stop();
            return;
        }
        // Re-syncs the playlist to the finished track, so next advances from it whatever the
        // current index became meanwhile.
        playlist.setCurrentIndex(currentTrackIndex);
        // COMPLETED lets the playlist apply repeat and shuffle; a negative current index
        // afterwards means no track follows.
        playlist.next(Playlist.AdvanceReason.COMPLETED);
        if (playlist.getCurrentIndex() < 0) {
            // The end of the list: it stops, the last track staying the current one.
            playlist.setCurrentIndex(currentTrackIndex);
            stop();
        } else {
            playTrack(playlist.getCurrentIndex(), -1);
        }
    }

    @Override
    public boolean onError(final MediaPlayer mp, final int what, final int extra) {
        // Only a stream is retried, re-prepared from the start: with retryCount at 0 and then 1
        // two retries run, and the third error fails.
        if (streaming && retryCount < MAX_RETRIES) {
            retryCount++;
            prepare(currentItem, -1);
        } else {
            failed();
        }
        // Returning true stops MediaPlayer from also calling onCompletion, which would advance to
        // the next track.
        return true;
    }

    private void failed() {
        // The error names the failed track; stop runs first, so listeners get Stopped before the
        // error.
        final String title = getTrackTitle();
        stop();
        broadcastError(getString(R.string.audio_error_unable_to_play, title));
    }

    private void releasePlayer() {
        if (player != null) {
            // release also marks the AudioPlayer End, so later calls on a kept reference do
            // nothing.
            player.release();
            player = null;
        }
    }

    // ---- hooks ----

    /** The now-playing text changed. */
    protected void onTrackTitle(final String title) {
        final Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, title);
        broadcastManager.sendBroadcast(intent);
    }

    /** The play position of url moved (each second while playing, and on seek). */
    protected void onTrackPosition(final String url, final long position) {
        final Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, url);
        // Narrowed to int for the extra; milliseconds fit in an int up to about 24 days.
        intent.putExtra(EXTRA_SEEK_POSITION, (int) position);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Restarts the ticker: removing first leaves a single pending run, and post runs it at once to
     * broadcast the start position.
     */
    protected void onPlaybackStarted() {
        handler.removeCallbacks(positionUpdater);
        handler.post(positionUpdater);
    }

    protected void onPlaybackPaused() {
        handler.removeCallbacks(positionUpdater);
        // Broadcasts where the pause left the track, since the ticker stops with it; skipped for a
        // player still preparing.
        if (player != null && player.isPrepared()) {
            onTrackPosition(currentItem.uri, player.getCurrentPosition());
        }
    }

    protected void onPlaybackStopped() {
        handler.removeCallbacks(positionUpdater);
    }

    protected void onPlaybackCompleted() {
        handler.removeCallbacks(positionUpdater);
    }

    // ---- state, broadcasts, notification ----

    void setPlaybackState(final PlaybackState state) {
        // Copied into the playlist too, so whoever holds the playlist sees the state without
        // asking the service.
        playbackState = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        final Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        if (currentItem != null) {
            // Added only when there is an item; receivers find the extra missing before the first
            // track.
            intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void setNowPlayingText(final String text) {
        nowPlayingText = text != null ? text : "";
        onTrackTitle(nowPlayingText);
    }

    private void broadcastError(final String message) {
        final Intent intent = new Intent(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shows the notification with text and the controls; it holds the service in the foreground
     * while a track is preparing or playing.
     */
    void updateNotification(final String text) {
        // Preparing counts as active, so the service stays in the foreground while a stream loads.
        final boolean active = playbackState == PlaybackState.Playing
                || playbackState == PlaybackState.Preparing;
        // The small icon shows play while active and pause otherwise; setOnlyAlertOnce keeps
        // rebuilds silent.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(active ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(text)
                .setOngoing(active)
                .setOnlyAlertOnce(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        if (getPlaybackStyle() == PLAYBACK_STYLE_CLIPS) {
            builder.addAction(android.R.drawable.ic_media_rew, getString(R.string.audio_action_rewind),
                    actionIntent(getRewindAction()));
        } else {
            builder.addAction(android.R.drawable.ic_media_previous, getString(R.string.audio_action_previous),
                    actionIntent(getPrevAction()));
        }
        // The middle button toggles: pause while active, play otherwise; play sends PLAY without
        // extras, so startPlayback resumes the playlist's current track.
        if (active) {
            builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.audio_action_pause),
                    actionIntent(getPauseAction()));
        } else {
            builder.addAction(android.R.drawable.ic_media_play, getString(R.string.audio_action_play),
                    actionIntent(getPlayAction()));
        }
        builder.addAction(android.R.drawable.ic_media_next, getString(R.string.audio_action_next),
                actionIntent(getNextAction()));
        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_action_stop),
                actionIntent(getStopAction()));
        // Tapping opens the screen class the playlist names, with a fromNotification extra,
        // reusing an instance already on top.
        if (playlist != null && playlist.ownerClass != null) {
            final Intent screen = new Intent().setClassName(this, playlist.ownerClass)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_IMMUTABLE is set from Android 6, where it first exists; newer Android versions
            // require a mutability flag.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screen,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
        }
        final Notification notification = builder.build();
        // An active notification goes through startForeground; otherwise the service leaves the
        // foreground but keeps the notification (false) and reposts it with the play button.
        if (active) {
            startForeground(R.id.audio_playback_notification, notification);
        } else {
            stopForeground(false);
            notificationManager.notify(R.id.audio_playback_notification, notification);
        }
    }

    private PendingIntent actionIntent(final String action) {
        // An explicit intent to this service's runtime class, so a subclass receives its own
        // actions.
        final Intent intent = new Intent(action, null, this, getClass());
        return PendingIntent.getService(this, action.hashCode(), intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
    }

    // ---- audio focus ----

    void requestFocus() {
        // Asks only when not already focused; Android 8 and later pass the shared
        // AudioFocusRequest, older versions the music stream.
        if (audioFocus != AudioFocus.Focused && focusHelper != null) {
            final boolean granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? focusHelper.requestFocus(buildFocusRequest())
                    : focusHelper.requestFocus(AudioManager.STREAM_MUSIC);
            if (granted) {
                // A refused request leaves NoFocus, so the next start asks again.
                audioFocus = AudioFocus.Focused;
            }
        }
    }

    void abandonFocus() {
        if (audioFocus == AudioFocus.Focused && focusHelper != null) {
            final boolean abandoned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? focusHelper.abandonFocus(buildFocusRequest())
                    : focusHelper.abandonFocus();
            if (abandoned) {
                // Stays Focused if abandoning fails, so a later call tries again.
                audioFocus = AudioFocus.NoFocus;
            }
        }
    }

    /** Built once, so abandoning passes the request focus was gained with. */
    @TargetApi(Build.VERSION_CODES.O)
    AudioFocusRequest buildFocusRequest() {
        if (playbackFocusRequest == null) {
            // AUDIOFOCUS_GAIN asks for focus of unknown length, as for music playback.
            playbackFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(focusHelper)
                    .build();
        }
        return playbackFocusRequest;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    AudioAttributes getAudioAttributes() {
        // Media usage and music content, matching the STREAM_MUSIC that the player and the
        // pre-Android 8 focus request use.
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    /** Focus lost for good pauses; lost for a while pauses until it returns; may duck lowers the volume. */
    void onFocusChange(final int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // Full volume again after ducking.
                if (player != null) {
                    player.setVolume(1f);
                }
                // The flag is cleared before resume, so a second gain doesn't resume again.
                if (resumeOnFocusGain && playbackState == PlaybackState.Paused) {
                    resumeOnFocusGain = false;
                    resume();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // Marked lost so the next start requests focus again; the pause counts as the
                // user's, so a later gain won't resume it.
                audioFocus = AudioFocus.NoFocus;
                pause(true);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Not a user pause, so the matching gain resumes.
                pause(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (player != null) {
                    // Ducks to 20% volume instead of pausing; AUDIOFOCUS_GAIN restores full
                    // volume.
                    player.setVolume(0.2f);
                }
                break;
            default:
                break;
        }
    }

    // ---- what the screens read and set ----

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(final Playlist playlist) {
        // Swaps the playlist without touching the player; currentTrackIndex then refers to the new
        // list.
        this.playlist = playlist;
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public boolean isPrepared() {
        return player != null && player.isPrepared();
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** True while the current track comes from a server rather than the device. */
    public boolean isStreaming() {
        return streaming && playbackState != PlaybackState.Stopped;
    }

    public boolean isPlayingLocal() {
        // Preparing or paused local tracks give false.
        return isPlaying() && !streaming;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    /** Never null: an empty item while there is no track. */
    public AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    /** In milliseconds; -1 while unknown. */
    public int getDuration() {
        return player != null ? player.getDuration() : -1;
    }

    /** In milliseconds; -1 while unknown. */
    public int getCurrentPosition() {
        return player != null ? player.getCurrentPosition() : -1;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** The current track's title, or its uri when it has none. */
    public String getTrackTitle() {
        if (currentItem == null) {
            return "";
        }
        // A null or empty title with uri x.mp3 gives x.mp3; with both null the text is empty.
        return currentItem.title != null && currentItem.title.length() != 0 ? currentItem.title
                : (currentItem.uri != null ? currentItem.uri : "");
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist: repeat OFF, and shuffle SEQUENTIAL below.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(final Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // No effect without a playlist; the mode lives in the playlist, so a new playlist
            // brings its own.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public int getPlayerType() {
        return playerType;
    }

    public void setCacheEnabled(final boolean cacheEnabled) {
        // Read at the next prepare, so the track loaded now keeps its source.
        this.cacheEnabled = cacheEnabled;
    }

    /** Whether a prepared track starts by itself (else it waits paused). */
    public void setAutoStart(final boolean autoStart) {
        // Read in onPrepared, so it affects tracks that finish preparing after this call.
        this.autoStart = autoStart;
    }
}

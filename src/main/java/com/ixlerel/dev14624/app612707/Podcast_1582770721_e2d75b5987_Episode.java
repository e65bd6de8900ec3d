/*
 * Shows one episode of a podcast playlist with play and pause controls, a seek bar, a status line
 * and download, delete and share actions. On start the activity takes the playlist from
 * Podcast_1582770721_e2d75b5987_PlaylistManager and picks the episode from the saved index or the
 * TRACK_INDEX intent extra. It then binds an audio playback service and an audio cache service and
 * registers three local broadcast receivers, and onStop undoes all of this. The two service fields
 * are null until their connections arrive, so nearly every method checks them first. Broadcasts
 * from the player, the file downloader and the cache service update the seek bar, status text and
 * menu items only when they refer to the episode on screen.
 */
package com.ixlerel.dev14624.app612707;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Overrides the base activity's hooks for toolbar, analytics, ads and menus; all playback and
 * caching work is sent to the two bound services.
 */
public class Podcast_1582770721_e2d75b5987_Episode extends AndromoActivity {

    /**
     * Gates the download entries in onPrepareOptionsMenu and the context menu. It is private and
     * never reassigned here, so it stays true.
     */
    private static boolean downloadEnabled = true;
    private TextView statusView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
   private ProgressBar downloadProgress;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Position of this podcast's class name in the parent class-name array, found once in
     * onCreate, or -1 when the name is not in the array.
     */
    int activityIndex = -1;

    /**
     * Set when the cache connection arrives and cleared in onStop or when the service disconnects.
     */
    private boolean cacheBound;
    /**
     * Set as soon as the cache service is started and bound, before the connection arrives, so a
     * second onStart in between does not start and bind it again.
     */
    private boolean cacheStarted;
    /**
     * True only after onServiceConnected got a non-null service; startAndBind uses it to choose
     * between binding and syncing the seek bar.
     */
    private boolean audioBound;
    /**
     * Set when a bind to the audio service has been requested; together with audioBound it stops
     * onStart from binding twice before the connection callback runs.
     */
    private boolean audioBinding;
    /**
     * The playlist shown here. onServiceConnected can replace it with the service's own instance
     * when both describe the same playlist, so current-index changes made by the service are seen
     * here.
     */
    private Playlist playlist;
    /**
     * Index in playlist of the shown episode. It is -1 until showEpisode accepts an index, and is
     * saved under "Track" across recreation.
     */
    private int trackIndex = -1;
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloadReceiver;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlayClickListener playClickListener;
    private PauseClickListener pauseClickListener;


    /**
     * Adds the entry only when the menu has no item with that id yet, so an id added earlier while
     * building the same menu is not listed twice.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleId) {
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.NONE, titleId);
        }
    }

    /**
     * Looks up the view once and keeps it; onStop clears the field so the next call finds the view
     * again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }



    /**
     * The cache service's status wins unless it is NONE or the service is not bound. Example:
     * while playing, a cached episode reports DOWNLOADED and shows that label, while an episode
     * the cache does not track reports NONE and shows the fallback PLAYING.
     */
    private CacheItem.Status resolveStatus(String file, CacheItem.Status fallback) {
        CacheItem.Status status = audioCacheService != null
                ? audioCacheService.getStatus(file)
                : CacheItem.Status.NONE;
        if (status != CacheItem.Status.NONE) {
            return status;
        }
        return fallback;
    }

    /**
     * Text and icon tint for the controls; applyColors replaces it with the theme's contrasting
     * color or a given header color.
     */
    private int toolbarColor = -0x20000001;
    /**
     * Background swatch received in onToolbarSwatchReady, used for the controls and header panels.
     */
    private int swatchColor;

    /**
     * With -1 the color comes from the theme: the toolbar_theme attribute's style gives a
     * background color, and its contrasting color is used. If the attribute resolves to 0 the
     * previous color stays. Opaque white is also -1 as an int, so passing it takes the theme
     * branch. SRC_IN keeps each icon's shape and alpha but replaces its color.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int styleId = AppBarResolver.getAttrResourceId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                toolbarColor = AppBarResolver.getContrastingColor(AppBarResolver.getThemeBackgroundColor(this, styleId));
            }
        } else {
            toolbarColor = color;
        }

        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(toolbarColor);
        }
        tv = (TextView)findViewById(R.id.status_text);
        if (tv != null) {
            tv.setTextColor(toolbarColor);
        }
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(toolbarColor);
        }
        tv = (TextView)findViewById(R.id.track_text);
        if (tv != null) {
            tv.setTextColor(toolbarColor);
        }
        tv = (TextView)findViewById(R.id.date_text);
        if (tv != null) {
            tv.setTextColor(toolbarColor);
        }
    }

    /**
     * startService delivers the intent every time, so the PLAY command runs even when already
     * bound. Binding happens only when not yet bound; when already bound, onServiceConnected will
     * not fire again, so the seek bar is synced here instead.
     */
    private void startAndBind(Intent intent) {
        startService(intent);
        if (!audioBound) {
            audioBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            syncSeekBar();
        }
    }

    /**
     * STOPPED and READY clear the text; every other status shows its label from the status itself.
     */
    private void setStatusText(CacheItem.Status status) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            if (status == CacheItem.Status.STOPPED || status == CacheItem.Status.READY) {
                statusView.setText("");
            } else {
                statusView.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Does nothing unless the playlist holds trackIndex. Local files and assets play directly.
     * Remote items that are not live streams either play from the cache, stream when STREAM is
     * asked for, or else start a download without playing. Live streams reach no branch. Each PLAY
     * intent carries the track index, player type 2 and the seek bar position, and the same
     * position is stored in the cache for that uri.
     */
    private void playEpisode(PlayerType playerType) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // The service gets this playlist before the PLAY intent is delivered, so the track
            // index in the intent refers to it.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setCacheEnabled(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Local and asset items need no cache service; the cache position is stored only
                // when it is bound.
                if (item.isLocalFile() || item.isAsset()) {
                    // play directly
                    Intent intent = new Intent("com.ixlerel.dev14624.app612707.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("com.ixlerel.dev14624.app612707.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.ixlerel.dev14624.app612707.extra.PLAYER_TYPE", 2);
                    int progress = getSeekProgress();
                    intent.putExtra("com.ixlerel.dev14624.app612707.extra.SEEK_TO", progress);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(item.uri, progress);
                    }
                    setStatusText(CacheItem.Status.PLAYING);
                    startAndBind(intent);
                } else if (!item.type.isLiveStream() && item.isRemote()) {
                    if (audioCacheService != null) {
                        // A cached remote file plays like a local one; only the status label
                        // depends on what the service is already doing.
                        if (audioCacheService.isCached(item.uri)) {
                            // play from cache
                            Intent intent = new Intent("com.ixlerel.dev14624.app612707.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            intent.putExtra("com.ixlerel.dev14624.app612707.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.ixlerel.dev14624.app612707.extra.PLAYER_TYPE", 2);
                            int progress = getSeekProgress();
                            intent.putExtra("com.ixlerel.dev14624.app612707.extra.SEEK_TO", progress);
                            audioCacheService.setProgress(item.uri, progress);
                            // STREAMING only when the service is already streaming this very file;
                            // every other case shows PLAYING.
                            CacheItem.Status status = audioService != null
                                    && isCurrentFile(audioService.getCurrentItem().uri)
                                    && audioService.isStreaming()
                                    ? CacheItem.Status.STREAMING
                                    : CacheItem.Status.PLAYING;
                            setStatusText(status);
                            startAndBind(intent);
                        } else {
                            // STREAM plays at once without caching first; any other player type
                            // goes to the download branch below.
                            if (playerType == PlayerType.STREAM) {
                                // stream
                                Intent intent = new Intent("com.ixlerel.dev14624.app612707.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                intent.putExtra("com.ixlerel.dev14624.app612707.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.ixlerel.dev14624.app612707.extra.PLAYER_TYPE", 2);
                                int progress = getSeekProgress();
                                intent.putExtra("com.ixlerel.dev14624.app612707.extra.SEEK_TO", progress);
                                audioCacheService.setProgress(item.uri, progress);
                                // The reverse of the cached case: PLAYING only when the service is
                                // playing this file locally, otherwise STREAMING.
                                CacheItem.Status status = audioService != null
                                        && isCurrentFile(audioService.getCurrentItem().uri)
                                        && audioService.isPlayingLocal()
                                        ? CacheItem.Status.PLAYING
                                        : CacheItem.Status.STREAMING;
                                setStatusText(status);
                                startAndBind(intent);
                            } else {
                                // download first
                                if (isDownloadable(item.uri)) {
                                    String from = item.uri;
                                    if (from != null && from.length() > 0) {
                                        if (ConnectivityUtils.isExternalStorageAvailable()) {
                                            // The current seek position is stored under the uri
                                            // before the download starts, so it is there once the
                                            // file is cached.
                                            audioCacheService.setProgress(item.uri, getSeekProgress());
                                            if (!audioCacheService.download(from, true)) {
                                                // A false return from download means the download
                                                // did not start; the user is told and nothing else
                                                // changes.
                                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Reached when the cache connection has not arrived yet, for example right
                        // after onStart.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Shows exactly one of play and pause, and points the click on the whole buttons area at the
     * opposite action. Example: playing true hides play, shows pause, and a click on the area
     * pauses.
     */
    private void setControlsPlaying(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False when the cache service is not bound. Otherwise true for any status other than the four
     * below, such as NONE, CANCELLED or ERROR.
     */
    private boolean isDownloadable(String file) {
        if (audioCacheService == null) return false;
        CacheItem.Status status = audioCacheService.getStatus(file);
        return (status != CacheItem.Status.QUEUED
                && status != CacheItem.Status.DOWNLOADING
                && status != CacheItem.Status.DOWNLOADED
                && status != CacheItem.Status.PLAYING);
    }

    /**
     * An index with no item in the playlist changes nothing, including trackIndex. Otherwise this
     * fills the header, track counter, date and description, refreshes status and download
     * progress, sets the seek bar range, restores the saved position and refreshes menus and
     * playback controls.
     */
    private void showEpisode(int trackIndex) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                this.trackIndex = trackIndex;
                String trackTitle = item.title;
                String description = item.description;
                String date = "";
                if (item.date != null && item.date.length() > 0) {
                    // A parseable date is shown relative to now with minute resolution and
                    // abbreviated units and months; an unparseable date string is shown as it is.
                    Date d = DateParser.parse(item.date);
                    Date now = new Date();
                    if (d != null) {
                        date = DateUtils.getRelativeTimeSpanString(
                                d.getTime(),
                                now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        date = item.date;
                    }
                }
                TextView titleTextView = (TextView) findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText(trackTitle);
                }

                TextView textView = (TextView) findViewById(R.id.track_text);
                if (this.trackIndex != -1 && playlist != null) {
                    // Shown one-based. Example: trackIndex 0 in a playlist of 12 passes 1 and 12
                    // to the x_of_y string.
                    String text = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                    if (textView != null) {
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textView = (TextView) findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (textView != null) {
                        textView.setText(date);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textView = (TextView) findViewById(R.id.description_text);
                if (textView != null) {
                    // A null description falls back to the no_description string; an empty one is
                    // shown empty.
                    if (description == null) {
                        description = getString(R.string.no_description);
                    }
                    textView.setText(description);
                }

                TextView artistHeaderView = (TextView) findViewById(R.id.artist_heading);
                View artistLineView = findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) findViewById(R.id.artist_text);
                String artist = "";
                if (artist.length() > 0) {
                    if (artistHeaderView != null) {
                        artistHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(artist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeaderView != null) {
                        artistHeaderView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                // The item's uri is the key for every cache status and position lookup.
                String file = item.uri;

                refreshStatus(file);

                // The download bar stays only while the cache reports DOWNLOADING for this file;
                // the PROGRESS broadcast shows it again.
                if (getCacheState(file) != CacheItem.Status.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // Duration is in seconds and the seek bar works in milliseconds. Example: 1800 s
                // gives a max of 1,800,000. A zero duration leaves the max as it was.
                if (item.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                // After the max, so the saved position is not clamped to the previous one.
                restoreProgress(file);
                // The menu checks run after trackIndex changed, since they compare it with the
                // player's current track.
                updateMenuVisibility();
                updateOptionsMenu();
                refreshPlaybackState();

                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(AppUtils.getActivityName(this, activityIndex)).append(")");
            }
        }
    }

    /**
     * True when the service plays from this playlist, whatever track it is on.
     */
    private boolean isPlaylistActive() {
        return audioService != null
                && playlist != null
                && playlist.isPlayingFrom(audioService.getPlaylist());
    }

    private boolean isDownloading(String file) {
        if (audioCacheService == null) return false;
        return audioCacheService.getStatus(file) == CacheItem.Status.DOWNLOADING;
    }

    /**
     * Compares with the playlist's own current index, not with the service's.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }


    /**
     * Used for the cancel entries, which should appear while a download is waiting as well as
     * while it runs.
     */
    private boolean isQueuedOrDownloading(String file) {
        if (audioCacheService == null) return false;
        CacheItem.Status status = audioCacheService.getStatus(file);
        return status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING;
    }

    /**
     * Needs the service to be on this playlist and on this track; it does not require playback to
     * be running, so paused or stopped also count.
     */
    private boolean isPlayingCurrent() {
        return audioService != null
                && playlist != null
                && playlist.isPlayingFrom(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex;
    }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Podcast_1582770721_e2d75b5987_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() { return "Podcast Episode"; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * The parent class names come from the same array that onCreate searches for activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isDetailActivity() { return true; }

    /**
     * Static, so one checker serves every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

    /**
     * A swatch of -1 leaves both panel backgrounds as they are. The text color always goes to
     * applyColors, where -1 means take it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundSwatch, int headerTextColor) {
        if (backgroundSwatch != -1) {
            swatchColor = backgroundSwatch;
            LinearLayout llControls = (LinearLayout) findViewById(R.id.music_controls);
            if (llControls != null) {
                llControls.setBackgroundColor(swatchColor);
            }
            LinearLayout llHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (llHeader != null) {
                llHeader.setBackgroundColor(swatchColor);
            }
        }
        applyColors(headerTextColor);
    }



    private MenuItem goToCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Connection to the playback service, requested in onStart and startAndBind. It reconciles
     * this screen's playlist with the one the service holds.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder exposes the service through serviceRef; if that yields null the
            // connection is ignored and audioBound stays false.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            if (audioService == null) return;
            audioBound = true;

            // Syncs first so the seek bar shows the service's position before the playlist
            // handling below can call showEpisode.
            syncSeekBar();

            if (playlist != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    // The same playlist is playing: the service's instance is adopted so both
                    // share current index and state.
                    if (playlist.isPlayingFrom(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                    } else if (audioServicePlaylist.playbackState != AudioService.PlaybackState.Preparing
                            && audioServicePlaylist.playbackState != AudioService.PlaybackState.Playing
                            && audioServicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                        // do not override another playlist that is already playing
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                } else {
                    // A null or empty service playlist is simply replaced with this one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Forces onPrepareOptionsMenu to run again, which reconsiders the go-to-current
                // entry now that the service is known.
                supportInvalidateOptionsMenu();

                // Resuming the screen of a paused episode starts the blinking time display, as a
                // PAUSED state broadcast would.
                if (audioService != null
                        && playlist.getCurrentIndex() == trackIndex
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                    AudioItem item = playlist.getCurrentItem();

                    if (item != null) {
                        if (item.isSameAs(audioService.getCurrentItem())) {
                            startBlink();
                        }
                    }
                }
            } else {
                // With no playlist of its own the screen adopts the service's playlist, but only
                // when its player type is 2 and its owner class or tag matches this class, and
                // then shows its current track.
                Playlist audioServicePlaylist = audioService.getPlaylist();

                if (audioServicePlaylist != null
                        && audioServicePlaylist.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        String thisClassName = Podcast_1582770721_e2d75b5987_Episode.this.getClass().getName();
                        if (thisClassName.equals(audioServicePlaylist.ownerClass) || thisClassName.contains(audioServicePlaylist.ownerTag)) {
                            playlist = audioServicePlaylist;
                            showEpisode(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            audioBound = false;
            audioService = null;
        }
    };

    /**
     * Connection to the cache service, which holds per-file status and saved positions.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            // Marked bound even if the reference is null; every later use still checks
            // audioCacheService for null.
            cacheBound = true;
            if (audioCacheService != null) {
                // Selects the shared cache file and then merges this podcast's own cache file into
                // it; onStart repeats the same pair when the service is already bound.
                audioCacheService.switchFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast_1582770721_e2d75b5987_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        refreshStatus(item.uri);
                        // keep the live position while this episode is the one playing
                        if (!isPlayingCurrent()) {
                            // Otherwise the saved position would overwrite the live position that
                            // syncSeekBar took from the player.
                            restoreProgress(item.uri);
                        }
                    }
                    updateOptionsMenu();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            audioCacheService = null;
        }
    };


    /**
     * NONE stands in for any status while the cache service is not bound.
     */
    private CacheItem.Status getCacheState(String file) {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(file);
        }
        return CacheItem.Status.NONE;
    }


    /**
     * Does nothing unless the service plays this episode. The cache is marked PAUSED first, then a
     * PAUSE intent goes to the service; the buttons change only when its STATE_CHANGED broadcast
     * arrives.
     */
    private void pausePlayback() {
        if (audioService != null
                && playlist != null
                && playlist.isPlayingFrom(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFile(), CacheItem.Status.PAUSED);
            }
            Intent intent = new Intent("com.ixlerel.dev14624.app612707.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Chooses between showing the share item as an action and removing it; private and never
     * reassigned here.
     */
    private boolean shareEnabled = true;

    /**
     * Shows go-to-current only while the service plays another track of this playlist. The menu is
     * invalidated only when the visibility actually changes, and onPrepareOptionsMenu applies its
     * own check on each rebuild.
     */
    private void updateMenuVisibility() {
        if (goToCurrentItem != null) {
            boolean isVisible = goToCurrentItem.isVisible();
            boolean visible = audioService != null
                    && trackIndex != -1
                    && isPlaylistActive()
                    && !isCurrentTrack();
            if (isVisible != visible) {
                goToCurrentItem.setVisible(visible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Same lazy lookup as getSeekBar; these views are not cleared in onStop.
     */
    private TextView getCurrentTimeView() {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        return currentTimeView;
    }

    private TextView getTotalTimeView() {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        return totalTimeView;
    }

    /**
     * Returns 0 when the layout has no seek bar, so PLAY intents then start from the beginning.
     */
    private int getSeekProgress() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * The bar is looked up once; it is shown only from the downloader's PROGRESS broadcast.
     */
    private ProgressBar getDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        return downloadProgress;
    }

    private void showStatusMessage(String message) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            statusView.setText(message);
        }
    }

    private ImageButton getPlayButton() {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        return playButton;
    }

    private ImageButton getPauseButton() {
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        return pauseButton;
    }

    private View getButtonsView() {
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        return buttonsView;
    }

    /**
     * Returns "" when no episode is shown. isCurrentFile and the receivers reject empty strings,
     * so no broadcast matches that case.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * Leaves the text as it is while the cache service is not bound.
     */
    private void refreshStatus(String file) {
        if (audioCacheService != null) {
            CacheItem.Status status = audioCacheService.getStatus(file);
            setStatusText(status);
        }
    }



    private void hideDownloadProgress() {
        if (getDownloadProgress() != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Positions are milliseconds; a saved value of 0 or less leaves the bar and time text
     * untouched. Example: saved 95,000 with the default max of 100 raises the max to 95,000 first,
     * so the bar is not clamped.
     */
    private void restoreProgress(String file) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(file);
            if (progress > 0) {
                if (getSeekBar() != null) {
                    // Without a duration from the feed the max may still be the default 100.
                    if (progress > seekBar.getMax()) seekBar.setMax(progress);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatMillis(progress));
                }
            }
        }
    }



    /**
     * Without a cache service or playlist all three download items are hidden. Otherwise download
     * needs a remote, uncached, downloadable file; cancel needs it to be DOWNLOADING, not only
     * queued; delete needs it cached. The menu is rebuilt only when a visibility changed.
     */
    private void updateOptionsMenu() {
        if (audioCacheService == null
                || playlist == null) {
            boolean invalidateOptionsMenu = false;
            if (downloadItem != null
                    && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidateOptionsMenu = true;
            }
            if (cancelDownloadItem != null
                    && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidateOptionsMenu = true;
            }
            if (deleteItem != null
                    && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidateOptionsMenu = true;
            }
            if (invalidateOptionsMenu) {
                supportInvalidateOptionsMenu();
            }
            return;
        }
        // Keeps item null-safe: a missing item turns enable false, while delete relies on isCached
        // for the empty file name.
        String file = getCurrentFile();
        AudioItem item = playlist.getItem(trackIndex);
        boolean enable = item != null
                && item.isRemote()
                && !audioCacheService.isCached(file);
        boolean invalidateOptionsMenu = false;
        if (downloadItem != null) {
            boolean isVisible = downloadItem.isVisible();
            boolean visible = enable && isDownloadable(file);
            if (isVisible != visible) {
                downloadItem.setVisible(visible);
                invalidateOptionsMenu = true;
            }
        }
        if (cancelDownloadItem != null) {
            boolean isVisible = cancelDownloadItem.isVisible();
            boolean visible;
            visible = enable && isDownloading(file);
            if (isVisible != visible) {
                cancelDownloadItem.setVisible(visible);
                invalidateOptionsMenu = true;
            }
        }
        if (deleteItem != null) {
            boolean isVisible = deleteItem.isVisible();
            boolean visible = audioCacheService.isCached(getCurrentFile());
            if (isVisible != visible) {
                deleteItem.setVisible(visible);
                invalidateOptionsMenu = true;
            }
        }
        if (invalidateOptionsMenu) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTime(String currentTime) {
        if (getCurrentTimeView() != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (getTotalTimeView() != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Mirrors the STATE_CHANGED handling in AudioServiceReceiver, but reads the state from the
     * bound service; it runs when an episode is shown.
     */
    private void refreshPlaybackState() {
        if (audioService != null) {
            boolean playing = audioService.isPlaying();
            setControlsPlaying(playing);
            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Playing) {
                syncSeekBar();
                stopBlink();
                String file = getCurrentFile();
                // While playing, a cache status such as DOWNLOADED or STREAMING wins over the
                // plain PLAYING label.
                CacheItem.Status status = resolveStatus(file, CacheItem.Status.PLAYING);
                setStatusText(status);
            } else if (state == AudioService.PlaybackState.Paused) {
                startBlink();
                setStatusText(CacheItem.Status.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                stopBlink();
                String file = getCurrentFile();
                CacheItem.Status status = resolveStatus(file, CacheItem.Status.STOPPED);
                setStatusText(status);
            } else if (state == AudioService.PlaybackState.Preparing) {
                stopBlink();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    // Buffering text only for remote items not yet in the cache; local and cached
                    // files start without it.
                    if (item != null
                            && item.isRemote()
                            && !(audioCacheService != null && audioCacheService.isCached(item.uri))) {
                        showStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Also resets the time text; the max and total time keep their values.
     */
    private void resetSeekBar() {
        if (getSeekBar() != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * The view is looked up again on each call because onStop clears the field. If the service is
     * prepared on this exact track, max, position and total come from the player; otherwise the
     * position comes from the cache. Then the change listener is installed and the buttons follow
     * the player.
     */
    private void syncSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }

        if (audioService == null) {
            return;
        }

        boolean samePlaylist = this.playlist != null && this.playlist.isPlayingFrom(audioService.getPlaylist());
        boolean sameTrack = samePlaylist && audioService.currentTrackIndex == trackIndex;

        // Player values are milliseconds. Example: a position of 0 shows "0:00", any positive
        // value goes through formatMillis.
        if (audioService.isPrepared() && sameTrack) {
                seekBar.setMax(audioService.getDuration());
                int progress = audioService.getCurrentPosition();
                String currentTime;
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    currentTime = TimeFormatter.formatMillis(progress);
                } else {
                    seekBar.setProgress(0);
                    currentTime = "0:00";
                }
                setCurrentTime(currentTime);
                int duration = audioService.getDuration();
                String totalTime;
                if (duration > 0) {
                    totalTime = TimeFormatter.formatMillis(duration);
                } else {
                    totalTime = "0:00";
                }
                setTotalTime(totalTime);
            if (audioService.isPlaying()) {
                // Starts the once-a-second seekUpdater only while playing; paused playback shows a
                // fixed position.
                seekBar.postDelayed(seekUpdater, 1000);
            }
        } else {
            AudioItem item = null;
            if (playlist != null) {
                item = playlist.getItem(trackIndex);
            }
            if (audioCacheService != null && item != null) {
                    int progress = audioCacheService.getProgress(item.uri);
                    String currentTime;
                    if (progress > 0) {
                        // Same clamp guard as restoreProgress: a saved position above the current
                        // max raises the max first.
                        if (progress > seekBar.getMax()) seekBar.setMax(progress);
                        seekBar.setProgress(progress);
                        currentTime = TimeFormatter.formatMillis(progress);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
            } else {
                seekBar.setProgress(0);
            }
        }
        // Replaces any earlier listener on each sync. Only user drags act: the player seeks only
        // when it is on this track, but the cache always stores the new position, so an episode
        // that is not playing still remembers where the user left it.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    boolean samePlaylist = playlist != null && playlist.isPlayingFrom(audioService.getPlaylist());
                    boolean sameTrack = samePlaylist && audioService.currentTrackIndex == trackIndex;
                    if (sameTrack) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.formatMillis(progress));
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(getCurrentFile(), progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Pause is shown only while the service plays this very track; any other track of the
        // playlist playing shows play here.
        setControlsPlaying(audioService.isPlaying() && sameTrack);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Click listeners are created first because setControlsPlaying and the buttons below use them.
     * The controls layout is inflated into the stub before any button lookup, or the lookups would
     * find nothing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        playClickListener = new PlayClickListener();
        pauseClickListener = new PauseClickListener();

        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1582770721_e2d75b5987_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout instead of the
            // stub's.
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                // A failed inflation hides the stub so no empty panel is left.
                stub.setVisibility(View.GONE);
            }
        }

        if (getPlayButton() != null) {
            playButton.setOnClickListener(playClickListener);
            // Long presses on play, pause and the buttons area open the context menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (getPauseButton() != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (getButtonsView() != null) {
            registerForContextMenu(buttonsView);
        }

        if (activityIndex == -1) {
            // position of this activity's class in the class name arrays, -1 if absent
            int[] classesArrayIds = {R.array.activity_000_classes};
            String thisActivityClass = "com.ixlerel.dev14624.app612707.Podcast_1582770721_e2d75b5987";
            int foundIndex = -1;
            search:
            for (int classesArrayId : classesArrayIds) {
                String[] classArray = getResources().getStringArray(classesArrayId);
                String prefix = getPackageName() + ".";
                for (int index = 0; index < classArray.length; index++) {
                    if (thisActivityClass.equals(prefix + classArray[index])) {
                        foundIndex = index;
                        break search;
                    }
                }
            }
            activityIndex = foundIndex;
        }

        // A saved -1 keeps trackIndex at -1, and onStart then falls back to the intent's
        // TRACK_INDEX.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showEpisode(trackIndex);
            }
        }
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1582770721_e2d75b5987_PlaylistManager.getCurrentPlaylist();
                showEpisode(trackIndex);
            }
        }

        AdManager.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Applies theme-derived colors now; onToolbarSwatchReady may override them later.
        applyColors(-1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * The four item references are kept so later code can change visibility without the menu. The
     * share item is forced into the action bar with its icon; with sharing off it is removed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        goToCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Runs before each display and after each invalidate. Go-to-current needs the service on this
     * playlist, a current index that is not -1, and one that differs from the shown track. Cancel
     * here also counts QUEUED, unlike updateOptionsMenu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (goToCurrentItem != null) {
            if (playlist != null && audioService != null) {
                boolean playlistActive = playlist.isPlayingFrom(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                goToCurrentItem.setVisible(playlistActive && currentTrack != -1 && currentTrack != trackIndex);
            } else {
                goToCurrentItem.setVisible(false);
            }
        }
        if (!downloadEnabled
                || audioCacheService == null
                || playlist == null) {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        } else {
            String file = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean enable = item != null
                    && item.isRemote()
                    && !audioCacheService.isCached(file);
            if (downloadItem != null) {
                downloadItem.setVisible(enable && isDownloadable(file));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(enable && isQueuedOrDownloading(file));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(audioCacheService.isCached(getCurrentFile()));
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }



    /**
     * Handles the ids 11 to 19 that onCreateContextMenu adds; any other id goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // A fresh id from IdGenerator is given to the pending intent, which is
                        // passed along with the download so this episode can be played when the
                        // file is ready.
                        int uid = IdGenerator.nextId();
                        PendingIntent intent = Podcast_1582770721_e2d75b5987.playPendingIntent(this, playlist, trackIndex, item.title, uid);
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentFile(), false, true, intent);
                        } else {
                            // Without a bound cache service the same request goes as a DOWNLOAD
                            // intent with the uri, the autoplay flag and the pending intent as
                            // extras.
                            Intent autoplayIntent = new Intent("com.ixlerel.dev14624.app612707.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            autoplayIntent.putExtra("com.ixlerel.dev14624.app612707.extra.FROM_URI", getCurrentFile());
                            autoplayIntent.putExtra("com.ixlerel.dev14624.app612707.extra.AUTOPLAY", true);
                            autoplayIntent.putExtra("com.ixlerel.dev14624.app612707.extra.AUTOPLAY_INTENT", intent);
                            startService(autoplayIntent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // Download only; the fallback intent sets AUTOPLAY false.
            case 12:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false);
                } else {
                    Intent intent = new Intent("com.ixlerel.dev14624.app612707.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev14624.app612707.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.ixlerel.dev14624.app612707.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            // Cancelling needs the bound service; without it the choice does nothing.
            case 13:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                break;
            // Stream forces STREAM whatever the saved preference; play uses the preference loaded
            // in onStart.
            case 14:
                playEpisode(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                break;
            case 15:
                playEpisode(playerType);
                getActivityTitleForAnalytics();
                break;
            case 16:
                if (isPlayingCurrent()) {
                    pausePlayback();
                }
                break;
            // STOP stops the player whenever it plays from this playlist, even on another track.
            case 17:
                if (isPlaylistActive()) {
                    Intent intent = new Intent("com.ixlerel.dev14624.app612707.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;
            case 18:
                // The shown episode goes back to its start: the player too when it plays it.
                if (isPlayingCurrent()) {
                    audioService.seekTo(0);
                }
                if (audioCacheService != null) {
                    audioCacheService.setProgress(getCurrentFile(), 0);
                }
                resetSeekBar();
                break;
            case 19:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    Intent intent = new Intent("com.ixlerel.dev14624.app612707.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev14624.app612707.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Builds entries from the cache state. A remote uncached file offers download, cancel, stream,
     * pause and stop; a local or cached file offers play, pause and stop. Without a cache service
     * or playlist only the header title is set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null
                && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null
                    && item.isRemote()
                    && !audioCacheService.isCached(getCurrentFile())) {
                if (downloadEnabled
                        && isDownloadable(getCurrentFile())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                // Stream is offered only when the file is not already streaming, downloading,
                // downloaded, playing or paused.
                boolean showStream = false;
                if (audioCacheService != null) {
                    CacheItem.Status status = audioCacheService.getStatus(getCurrentFile());
                    showStream = status != CacheItem.Status.STREAMING
                            && status != CacheItem.Status.DOWNLOADING
                            && status != CacheItem.Status.DOWNLOADED
                            && status != CacheItem.Status.PLAYING
                            && status != CacheItem.Status.PAUSED;
                }
                if (showStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                if (isPlayingCurrent() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrent()
                        && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                // With no service isPlayingCurrent is false, so the first test already holds and
                // play is added without touching the service.
                if (audioService == null) {
                    if (!isPlayingCurrent() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isPlayingCurrent() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isPlayingCurrent() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }
            // Reads the field directly; after onStop cleared it, rewind is not offered until the
            // bar is looked up again.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            if (audioCacheService.isCached(getCurrentFile())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Stores the new intent so a later onStart reads its TRACK_INDEX. The manager's playlist
     * replaces the current one only when it is non-null, and the episode changes only when the
     * intent names an index.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist currentPlaylist = Podcast_1582770721_e2d75b5987_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }

            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

            if (trackIndex != -1) {
                showEpisode(trackIndex);
            }
        }
    }

    /**
     * Preferences and share set intent and start it at the end; the other cases act at once and
     * return true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intent intent = null;
        switch (menuItem.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.goto_current_track:
                int errorMessage = 0;
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        showEpisode(index);
                        // This break leaves the switch, skipping the toast; the toast shows only
                        // for an index of -1 or no playlist.
                        break;
                    } else {
                        errorMessage = R.string.no_current_track;
                    }
                } else {
                    errorMessage = R.string.error_no_playlist;
                }
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                // Builds "title (artist, album, date) uri", leaving out empty parts. Example:
                // title T, no artist, album B, parseable date D gives "T (B, D) U". A date that
                // does not parse is left out, so a date alone then gives "T () U".
                String message = "";
                String shareMessage = getTitle().toString();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        message = item.title;
                        String artist = item.artist;
                        String album = item.album;
                        String date = item.date;
                        boolean useArtist = artist != null && artist.length() > 0;
                        boolean useAlbum = album != null && album.length() > 0;
                        boolean useDate = date != null && date.length() > 0;
                        if (useArtist || useAlbum || useDate) {
                            message += " (";
                            Date itemDate;
                            if (useArtist) {
                                message += artist;
                                if (useAlbum) {
                                    message += ", " + album;
                                }
                                if (useDate) {
                                    itemDate = DateParser.parse(date);
                                    if (itemDate != null) {
                                        message += ", " + DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (useAlbum) {
                                message += album;
                                if (useDate) {
                                    itemDate = DateParser.parse(date);
                                    if (itemDate != null) {
                                        message += ", " + DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (useDate) {
                                itemDate = DateParser.parse(date);
                                if (itemDate != null) {
                                    message += DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            message += ")";
                        }
                        message += " ";
                        message += item.uri;
                    }
                    // With a playlist but no item at trackIndex, message is still "", which
                    // replaces the title.
                    shareMessage = message;
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The assembled text is passed into the listening_to string and sent as plain text
                // through ACTION_SEND.
                intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, shareMessage));
                break;
            case R.id.rewind:
                // The shown episode goes back to its start: the player too when it plays it.
                if (isPlayingCurrent()) {
                    audioService.seekTo(0);
                }
                if (audioCacheService != null) {
                    audioCacheService.setProgress(getCurrentFile(), 0);
                }
                resetSeekBar();
                break;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false);
                } else {
                    Intent intent2 = new Intent("com.ixlerel.dev14624.app612707.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent2.putExtra("com.ixlerel.dev14624.app612707.extra.FROM_URI", getCurrentFile());
                    intent2.putExtra("com.ixlerel.dev14624.app612707.extra.AUTOPLAY", false);
                    startService(intent2);
                }
                break;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                break;
            case R.id.stop:
                if (isPlaylistActive()) {
                    Intent intent2 = new Intent("com.ixlerel.dev14624.app612707.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent2);
                }
                break;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    Intent intent2 = new Intent("com.ixlerel.dev14624.app612707.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent2.putExtra("com.ixlerel.dev14624.app612707.extra.FROM_URI", getCurrentFile());
                    startService(intent2);
                }
                break;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
        if (intent != null) {
            startActivity(intent);
        }
        return true;
    }

    /**
     * Order matters: the episode is shown, the preference read, services bound and receivers
     * registered, then the seek bar synced. The sync returns early until the audio connection
     * arrives, and onServiceConnected syncs again.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast_1582770721_e2d75b5987_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            Intent intent = null;
            int trackIndex;
            // A trackIndex kept from before wins over the intent's TRACK_INDEX.
            if (this.trackIndex != -1) {
                trackIndex = this.trackIndex;
                showEpisode(trackIndex);
            } else {
                intent = getIntent();
                if (intent != null) {
                    trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showEpisode(trackIndex);
                    }
                }
            }
        }

        playerType = PodcastPreferences.getPlayerType(this);

        // The player is only bound, not started here; startAndBind starts it when playback is
        // requested.
        if (!audioBound
                && !audioBinding) {
            audioBinding = true;
            Intent intent = new Intent("com.ixlerel.dev14624.app612707.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.ixlerel.dev14624.app612707.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it keeps running after onStop unbinds
        // it.
        if (!cacheBound
                && !cacheStarted) {
            cacheStarted = true;
            Intent intent = new Intent("com.ixlerel.dev14624.app612707.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast_1582770721_e2d75b5987_cache.dat");
        }

        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // nulls the field, so there is never more than one registration of each.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev14624.app612707.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlerel.dev14624.app612707.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlerel.dev14624.app612707.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlerel.dev14624.app612707.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlerel.dev14624.app612707.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (downloadReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev14624.app612707.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ixlerel.dev14624.app612707.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.ixlerel.dev14624.app612707.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev14624.app612707.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                localBroadcastManager.registerReceiver(downloadReceiver, intentFilter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev14624.app612707.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ixlerel.dev14624.app612707.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.ixlerel.dev14624.app612707.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.ixlerel.dev14624.app612707.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.ixlerel.dev14624.app612707.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev14624.app612707.AudioCache.broadcast.ERROR");
            intentFilter.addAction("com.ixlerel.dev14624.app612707.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.ixlerel.dev14624.app612707.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }

        syncSeekBar();
    }

    /**
     * The cache is asked to save while its reference is still set, before the unbind below nulls
     * it.
     */
    @Override
    public void onStop() {
        super.onStop();

        AudioCacheService.requestSave(this, audioCacheService);


        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
            audioService = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            audioCacheService = null;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloadReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Clearing the view fields makes the lookups run again after restart; seekUpdater also
        // stops re-posting once seekBar is null.
        statusView = null;
        seekBar = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Read back in onCreate under the same "Track" key.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Both are set only by the connection callbacks and cleared in onStop or on disconnect; every
     * use checks for null first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Loaded from PodcastPreferences in every onStart; the play button and context entry 15 pass
     * it to playEpisode.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private boolean blinkVisible;
    /**
     * Created with the activity, so its runnables run on the thread that created it; the DELETED
     * handler uses it to restore the status text later.
     */
    private final Handler handler = new Handler();


    /**
     * The blinker may have left the time INVISIBLE, so visibility is restored. Nothing happens
     * while the time view has not been looked up yet.
     */
    private void stopBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }
    /**
     * Reacts to playback broadcasts. STATE_CHANGED is applied only when it is player type 2, the
     * playlist's current index is the shown track and its item matches; otherwise the controls are
     * reset to not playing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev14624.app612707.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixlerel.dev14624.app612707.extra.STATE");
                int playerType = intent.getIntExtra("com.ixlerel.dev14624.app612707.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.ixlerel.dev14624.app612707.extra.CURRENT_ITEM");
                if (playerType == 2
                        && playlist != null
                        && currentItem != null
                        && playlist.getCurrentIndex() == trackIndex
                        && currentItem.isSameAs(playlist.getCurrentItem())) {
                    // valueOf needs the STATE extra to be the exact name of a PlaybackState
                    // constant; an unknown name throws IllegalArgumentException and a null one
                    // throws NullPointerException.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    setControlsPlaying(playbackState == AudioService.PlaybackState.Playing);
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        syncSeekBar();
                        stopBlink();
                        String file = getCurrentFile();
                        CacheItem.Status status = resolveStatus(file, CacheItem.Status.PLAYING);
                        setStatusText(status);
                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        startBlink();
                        setStatusText(CacheItem.Status.PAUSED);
                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlink();
                        String file = getCurrentFile();
                        CacheItem.Status status = resolveStatus(file, CacheItem.Status.STOPPED);
                        setStatusText(status);
                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                        stopBlink();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null
                                    && item.isRemote()
                                    && !(audioCacheService != null && audioCacheService.isCached(item.uri))) {
                                showStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }

                    // Go-to-current is re-evaluated only when playback starts.
                    playbackState = AudioService.PlaybackState.valueOf(state);
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        updateMenuVisibility();
                    }
                } else {
                    resetSeekBar();
                    setControlsPlaying(false);
                    stopBlink();
                }
            } else if ("com.ixlerel.dev14624.app612707.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions are applied only for the shown file, to both the seek bar and the
                // cache.
                String file = intent.getStringExtra("com.ixlerel.dev14624.app612707.extra.FILE");
                if (isCurrentFile(file)) {
                    int position = intent.getIntExtra("com.ixlerel.dev14624.app612707.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(file, position);
                    }
                }
            } else if ("com.ixlerel.dev14624.app612707.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // not handled here
            } else if ("com.ixlerel.dev14624.app612707.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the player to its new track only while it plays from this playlist and
                // the index differs.
                int newTrackIndex = intent.getIntExtra("com.ixlerel.dev14624.app612707.extra.TRACK_INDEX", -1);
                if (isPlaylistActive() && newTrackIndex != trackIndex) {
                    showEpisode(newTrackIndex);
                }
            } else if ("com.ixlerel.dev14624.app612707.broadcast.ERROR".equals(action)) {
                // The error text appears only while the player is bound.
                if (audioService != null) {
                    setStatusText(CacheItem.Status.ERROR);
                }
            }
        }
    }

    /**
     * Reacts to cache broadcasts for the shown file. Note that ERROR and STATUS_CHANGE carry the
     * file under FILE, while the others use FROM_URI.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev14624.app612707.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev14624.app612707.extra.FILENAME");
                // LOADED refreshes the menu only for the shared cache file or this podcast's own
                // file.
                if (fileName != null
                        && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast_1582770721_e2d75b5987_cache.dat"))) {
                    updateOptionsMenu();
                }
            } else if ("com.ixlerel.dev14624.app612707.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.ixlerel.dev14624.app612707.extra.FROM_URI");
                if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
                    updateOptionsMenu();
                }
            } else if ("com.ixlerel.dev14624.app612707.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.ixlerel.dev14624.app612707.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String from = intent.getStringExtra("com.ixlerel.dev14624.app612707.extra.FROM_URI");
                if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
                    hideDownloadProgress();
                    updateOptionsMenu();
                    setStatusText(CacheItem.Status.DOWNLOADED);
                    // The cache keeps the player's live position when this episode is the one
                    // playing.
                    if (audioCacheService != null && playlist != null) {
                        // -1 means the player is not on this episode. Then only the status is
                        // stored, without a position.
                        int position = -1;
                        if (isPlayingCurrent()) {
                            position = audioService.getCurrentPosition();
                        }
                        if (position != -1) {
                            audioCacheService.setProgressAndStatus(from, position, CacheItem.Status.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(from, CacheItem.Status.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.ixlerel.dev14624.app612707.AudioCache.broadcast.DELETED".equals(action)) {
                String from = intent.getStringExtra("com.ixlerel.dev14624.app612707.extra.FROM_URI");
                if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
                    showStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        // The deleted message stays for 4.5 seconds, then the status goes back to
                        // the player state, or to the cache status when nothing plays.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheItem.Status.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheItem.Status.PAUSED);
                                    } else if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getStatus(getCurrentFile()));
                                    }
                                } else if (audioCacheService != null) {
                                    setStatusText(audioCacheService.getStatus(getCurrentFile()));
                                }
                                updateOptionsMenu();
                            }
                        }, 4500L);
                    }
                    Toast.makeText(Podcast_1582770721_e2d75b5987_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.ixlerel.dev14624.app612707.AudioCache.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.ixlerel.dev14624.app612707.extra.FROM_URI");
                if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
                    setStatusText(CacheItem.Status.CANCELLED);
                    updateOptionsMenu();
                }
            } else if ("com.ixlerel.dev14624.app612707.AudioCache.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.ixlerel.dev14624.app612707.extra.FILE");
                if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
                    String message = intent.getStringExtra("com.ixlerel.dev14624.app612707.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        showStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        setStatusText(CacheItem.Status.ERROR);
                    }
                    updateOptionsMenu();
                }
            } else if ("com.ixlerel.dev14624.app612707.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("com.ixlerel.dev14624.app612707.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    String extra = intent.getStringExtra("com.ixlerel.dev14624.app612707.extra.STATUS");
                    if (extra != null) {
                        // Like the playback state, the STATUS extra must be an exact
                        // CacheItem.Status name or valueOf throws.
                        CacheItem.Status status = CacheItem.Status.valueOf(extra);
                        setStatusText(status);
                        updateOptionsMenu();
                    }
                }
            }
        }
    }

    /**
     * An empty or null file never matches, even when getCurrentFile also returns "".
     */
    private boolean isCurrentFile(String file) {
        return file != null && file.length() > 0 && file.equals(getCurrentFile());
    }

    /**
     * Each tick toggles the time view. blinkVisible starts false, so the first tick hides it, the
     * next shows it again, and so on.
     */
    private BlinkHandler timeBlinker = new BlinkHandler(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Re-posts itself every 1000 ms while playing. Paused playback gets one last update and no
     * re-post, and a null seekBar or unbound service ends the chain at once.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null
                    && audioService != null
                    && (audioService.isPlaying()
                    || audioService.isPaused())) {
                boolean samePlaylist = playlist != null && playlist.isPlayingFrom(audioService.getPlaylist());
                boolean sameTrack = samePlaylist && audioService.currentTrackIndex == trackIndex;
                // Another track playing from this playlist keeps the chain going but leaves this
                // seek bar alone.
                if (samePlaylist && sameTrack) {
                    int progress = audioService.getCurrentPosition();
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekUpdater, 1000);
                }
            }
        }
    };

    /**
     * Reacts to the file downloader's progress, cancel and error broadcasts for the shown file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev14624.app612707.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("com.ixlerel.dev14624.app612707.extra.FROM_URI");
                if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
                    long progress = intent.getLongExtra("com.ixlerel.dev14624.app612707.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.ixlerel.dev14624.app612707.extra.TOTAL_BYTES", 0);
                    // With a known total the text shows "x of y", and the bar gets both values in
                    // the units of toProgressUnits. The bar hides once bytes reach the total; an
                    // unknown total shows only the byte count.
                    if (totalBytes > 0) {
                        showStatusMessage(TimeFormatter.formatByteProgress(context, progress, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        int bytes = TimeFormatter.toProgressUnits(progress);
                        int total = TimeFormatter.toProgressUnits(totalBytes);
                        if (getDownloadProgress() != null) {
                            downloadProgress.setMax(total);
                            downloadProgress.setProgress(bytes);
                            downloadProgress.setVisibility(bytes < total
                                    ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        showStatusMessage(TimeFormatter.formatByteCount(context, progress, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateOptionsMenu();
                }
            } else if ("com.ixlerel.dev14624.app612707.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.ixlerel.dev14624.app612707.extra.FROM_URI");
                if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
                    setStatusText(CacheItem.Status.CANCELLED);
                    hideDownloadProgress();
                    updateOptionsMenu();
                }
            } else if ("com.ixlerel.dev14624.app612707.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.ixlerel.dev14624.app612707.extra.FROM_URI");
                if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
                    String message = intent.getStringExtra("com.ixlerel.dev14624.app612707.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        showStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        setStatusText(CacheItem.Status.ERROR);
                    }
                    hideDownloadProgress();
                    updateOptionsMenu();
                }
            }
        }
    }

    /**
     * Uses the preferred player type loaded in onStart.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            playEpisode(playerType);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pause acts only while the service plays this episode; see pausePlayback.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }
}

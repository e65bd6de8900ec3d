/*
 * Shows one podcast's episode list in a RecyclerView and drives playback, downloads, ringtone
 * setting and track-info dialogs for it. The list comes from a separate playlist manager service.
 * The activity asks it to load, expand or save a JSON playlist file, then takes the result from
 * the manager's static current playlist when a local broadcast arrives. Playback goes through
 * AudioService and cache state through AudioCacheService. onStart binds both services and
 * registers four local broadcast receivers; onStop saves, cancels, unbinds and unregisters in a
 * fixed order. The playlist field, the two service references and the adapter are shared by the
 * receivers, the service connections, the background refresh task and the menu handlers.
 */
package com.ixlerel.dev14624.app612707;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * One activity object plays several listener roles: onClick serves the transport buttons,
 * onEpisodeSelected serves list taps, and populateContextMenu builds per-track menus. bindAdapter
 * passes this same object three times to the PlaylistAdapter constructor, so the adapter reports
 * every interaction back here rather than to separate helper objects.
 */
public class Podcast_1582770721_e2d75b5987 extends AndromoActivity
        implements
        View.OnClickListener,
        TrackViewHolder.EpisodeSelectListener,
        TrackViewHolder.ContextMenuListener,
        PlaylistAdapter.PlaylistUpdateListener,
        PlaylistAdapter.ContextMenuCreator {

    /**
     * Wraps a play request for AudioService in a PendingIntent. Without FLAG_UPDATE_CURRENT,
     * getService returns an existing PendingIntent whose request code and intent match (extras are
     * ignored in the match), and that PendingIntent keeps its old extras. Callers therefore pass a
     * fresh requestCode for each track.
     */
    static PendingIntent playPendingIntent(
            Context context,
            Playlist srcPlaylist,
            int filePosition,
            String requestName,
            int requestCode) {
        // The play intent is built first with all its extras, then wrapped. FLAG_IMMUTABLE means
        // whoever later sends this PendingIntent cannot fill in or replace the extras. The track
        // index and title baked in here are therefore exactly what AudioService receives.
        Intent serviceIntent = buildPlayIntent(
                context,
                srcPlaylist,
                filePosition,
                requestName);
        PendingIntent pendingIntent = PendingIntent.getService(
                context,
                requestCode,
                serviceIntent,
                PendingIntent.FLAG_IMMUTABLE);
        return pendingIntent;
    }

    /**
     * Builds an explicit intent aimed at AudioService with the PLAY action, the track index and
     * player type 2. It adds the playlist id only when a playlist is given, the manager's action
     * prefix, a title only when non-empty, and a nested PendingIntent that asks the playlist
     * manager to load the JSON playlist file. The nested intent travels as an extra, so whoever
     * receives the play request also holds a ready way to trigger that load.
     */
    private static Intent buildPlayIntent(
            Context context,
            Playlist srcPlaylist,
            int filePosition,
            String requestName) {
        Intent playIntent = new Intent(
                "com.ixlerel.dev14624.app612707.audio.action.PLAY",
                null,
                context,
                AudioService.class);
        playIntent.putExtra(
                "com.ixlerel.dev14624.app612707.extra.TRACK_INDEX",
                filePosition);
        playIntent.putExtra(
                "com.ixlerel.dev14624.app612707.extra.PLAYER_TYPE",
                2);
        // With a null playlist the PLAYLIST_ID extra is simply absent. A receiver reading it then
        // gets its own default instead of an id.
        if (srcPlaylist != null) {
            playIntent.putExtra(
                    "com.ixlerel.dev14624.app612707.extra.PLAYLIST_ID",
                    srcPlaylist.id);
        }
        playIntent.putExtra(
                "com.ixlerel.dev14624.app612707.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1582770721_e2d75b5987_PlaylistManager.getActionPrefix());
        // A null or empty title adds no TITLE extra. For example, an episode with title ""
        // produces an intent that carries only the index, player type, prefix and load intent.
        if (requestName != null && !requestName.isEmpty()) {
            playIntent.putExtra("com.ixlerel.dev14624.app612707.extra.TITLE", requestName);
        }
        Intent playlistLoadIntent =
                Podcast_1582770721_e2d75b5987_PlaylistManager.createLoadIntent(
                        context,
                        "Podcast_1582770721_e2d75b5987_playlist.json");
        // Every call gets a new id from IdGenerator. Each load PendingIntent is therefore
        // distinct, instead of reusing an earlier one with its old extras.
        PendingIntent playlistLoadPendingIntent =
                PendingIntent.getService(
                        context,
                        IdGenerator.nextId(),
                        playlistLoadIntent,
                        PendingIntent.FLAG_IMMUTABLE);
        playIntent.putExtra(
                "com.ixlerel.dev14624.app612707.extra.PLAYLIST_LOAD_INTENT",
                playlistLoadPendingIntent);
        return playIntent;
    }

    /**
     * Static, so one checker instance is shared by every instance of this activity.
     * isParentReachable asks it whether a parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker =
            new AndromoActivity.ParentChecker();

    /**
     * -1 marks "not looked up yet". onCreate replaces it with AppUtils.getAppNameId once, and the
     * share actions later pass it to AppUtils.getAppName.
     */
    int appNameId = -1;
    /**
     * These three flags gate the alarm, notification and ringtone context actions in
     * onContextItemSelected. The constructor sets all three to false, and a group whose flag is
     * false does nothing when selected.
     */
    private boolean canSetAlarm;
    private boolean canSetNotification;
    private boolean canSetRingtone;
    /**
     * Non-null only between cacheConnection.onServiceConnected and onStop. Code that uses it
     * checks for null, and the background task copies it into a local first.
     */
    private AudioCacheService audioCacheService;
    /**
     * cacheBound becomes true when the connection arrives. cacheStarted becomes true as soon as
     * onStart requests the bind. Together they stop a second onStart from binding again while the
     * first bind is still pending. onStop clears both.
     */
    private boolean cacheBound;
    private CacheRefreshTask cacheRefreshTask;
    private AudioCacheServiceReceiver cacheReceiver;
    private boolean cacheStarted;
    /**
     * audioBinding marks a bind request in flight and audioBound marks a live connection. onStart
     * and playTrackAt only call bindService when neither is set, so at most one binding to
     * AudioService is requested at a time.
     */
    private boolean audioBinding;
    private boolean audioBound;
    /**
     * Set from the binder in audioConnection. onStop unbinds but leaves this reference in place;
     * only onDestroy sets it to null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean shareEnabled;
    private boolean shareMenuVisible;
    /**
     * Flipped by blinkListener on every run, so successive runs alternate the current-time view
     * between visible and invisible.
     */
    private boolean blinkVisible;
    private BlinkHandler blinkTimer;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A pair describing one ringtone request that is waiting on a permission: the request code is
     * 1, 2 or 3, and the track index is the list position. -1 in both means nothing is pending.
     * They survive the trip through the permission dialog or the system settings screen and are
     * read back in onActivityResult and onRequestPermissionsResult.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * The list on screen. It may be null until a manager broadcast delivers it, or onCreate builds
     * it from resources. Once the service reports playing the same list, audioConnection may swap
     * in the service's own instance, so both sides then share one object.
     */
    private Playlist playlist;
    private AudioCacheStatus cacheSnapshot;
    /**
     * Decided once in onCreate from the track type and file resource arrays, and kept across
     * recreation through the state bundle. It controls whether onStop saves the list and whether
     * onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    private boolean playOnConnect;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    private int savedSeekPosition;
    private int savedDuration;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshMenuItem exists only after onCreateOptionsMenu and only while refreshNeeded is true.
     * progressRequested records a refresh animation that was asked for before the menu existed, so
     * onCreateOptionsMenu can start it later. refreshNeeded decides whether the refresh item stays
     * in the menu at all.
     */
    private MenuItem refreshMenuItem;
    private boolean progressRequested;
    private boolean refreshNeeded;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * The last message set on the track title view. It is saved in the state bundle and reapplied
     * in onCreate, so an error message survives rotation.
     */
    private String statusText;
    private int toolbarSwatchColor;
    /**
     * One toast is reused for every status message. A new message replaces the text of the visible
     * toast instead of queueing another toast behind it.
     */
    private Toast statusToast;
    private int displayRotation;
    /**
     * Static and true. When it is false, populateContextMenu leaves out the download entries for
     * remote tracks.
     */
    private static boolean downloadActionsEnabled = true;

    /**
     * Stores the request as pending first, so the permission callbacks can find the track later.
     * Below Android 10, when write-storage permission is missing, the system is asked, after a
     * rationale dialog if the system says one is due, and the answer arrives in
     * onRequestPermissionsResult with the same code. Otherwise setTrackAs runs at once and the
     * pending pair is cleared.
     */
    private void requestStorageThenSetTrack(
            int requestCode,
            int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        // From Android 10 on the sound goes through MediaStore, which needs no storage permission,
        // and from Android 13 on that permission is never granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && ContextCompat.checkSelfPermission(
                this,
                "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // True when the user has refused before without choosing never to be asked again. The
            // rationale dialog is shown before the system prompt only in that case.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionRationale(
                        getString(
                                R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                // OK requests the permission again using the stored code, so the
                                // result reaches the matching case in onRequestPermissionsResult.
                                // Cancel and any other button drop the pending request.
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Podcast_1582770721_e2d75b5987.this,
                                                new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            } else {
                // No rationale is needed, so the system prompt is shown directly and answers in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(
                        this,
                        new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                        requestCode);
            }
        } else {
            // request codes 1..3 map to ringtone types 1, 2 and 4
            switch (requestCode) {
                case 1:
                    setTrackAs(
                            trackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setTrackAs(
                            trackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setTrackAs(
                            trackIndex,
                            RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request was handled synchronously above, so nothing stays pending. An unknown
            // code such as 7 matches no case and is simply dropped.
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the JSON playlist file, passing maxAgeMillis as
     * MAX_AGE_MILLISECS. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver, which expands the playlist from resources in the
     * second case.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent(
                "com.ixlerel.dev14624.app612707.Podcast_1582770721_e2d75b5987.PlaylistManager.action.LOAD",
                null,
                Podcast_1582770721_e2d75b5987.this,
                Podcast_1582770721_e2d75b5987_PlaylistManager.class);
        loadIntent.putExtra(
                "com.ixlerel.dev14624.app612707.PlaylistManager.extra.FILENAME",
                "Podcast_1582770721_e2d75b5987_playlist.json");
        loadIntent.putExtra(
                "com.ixlerel.dev14624.app612707.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Builds share text shaped like "title (artist, album, date) uri". Parts missing from the item
     * are left out along with their commas. For example, title "Ep 3", artist "Ann", no album and
     * a parseable date give "Ep 3 (Ann, <date>) u" for uri u. With no title the description is
     * just the uri. The result always passes through the listening_to format string, even when the
     * description stays empty.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            // Only a non-empty title opens the detailed form. Artist, album and date are appended
            // to a copy held in the local variable, so the item itself is not changed.
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String date = item.date;
                boolean haveArtist =
                        artist != null && artist.length() > 0;
                boolean haveAlbum =
                        album != null && album.length() > 0;
                boolean haveDate =
                        date != null && date.length() > 0;
                // The parentheses are added only if at least one of the three parts is present.
                if (haveArtist || haveAlbum || haveDate) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveDate) {
                            Date songDate = DateParser.parse(date);
                            // A date in a form the parser does not know is left out.
                            if (songDate != null) {
                                title += ", "
                                        + DateUtils.formatDateTime(
                                        Podcast_1582770721_e2d75b5987.this,
                                        songDate.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE
                                                | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveDate) {
                            Date songDate =
                                    DateParser.parse(date);
                            if (songDate != null) {
                                title += ", "
                                        + DateUtils.formatDateTime(
                                        Podcast_1582770721_e2d75b5987.this,
                                        songDate.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE
                                                | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    } else if (haveDate) {
                        Date songDate =
                                DateParser.parse(date);
                        if (songDate != null) {
                            title += DateUtils.formatDateTime(
                                    Podcast_1582770721_e2d75b5987.this,
                                    songDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE
                                            | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    title += ")";
                }
                // title is non-empty in this branch, so the single space always separates it from
                // the uri.
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.uri;
                description = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(
                R.string.listening_to,
                description);
    }

    /**
     * Turns a RingtoneManager type into its user-facing label for error toasts. Any value other
     * than the three handled types throws IllegalArgumentException, so callers must pass
     * TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException(
                        "Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(stringId);
    }

    /**
     * Lower-cases the fixed prefix and appends "_event", giving "podcast_event".
     */
    private static String analyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Publishes a fresh, empty playlist shell through setCurrentPlaylist with this list's id,
     * manual loading, the current shuffle mode, repeat off and the episode class as owner. It then
     * sends EXPAND with the four resource array ids, the JSON file name and SAVE_AFTER_EXPANDING.
     * The refresh animation keeps running until PLAYLIST_EXPANDED or an expand error stops it.
     */
    private void expandPlaylist() {
        Intent expandPlaylistIntent = new Intent(
                "com.ixlerel.dev14624.app612707.Podcast_1582770721_e2d75b5987.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Podcast_1582770721_e2d75b5987_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.id = "Podcast_1582770721_e2d75b5987/podcast_playlist_2";
        expander.loadType = Playlist.LoadType.MANUAL;
        // Read before any new list replaces the playlist field. A shuffle setting chosen by the
        // user is therefore carried into the expanded list.
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClass =
                "com.ixlerel.dev14624.app612707.Podcast_1582770721_e2d75b5987_Episode";
        // The shell is published before the EXPAND intent is sent, so it is already in place when
        // the manager service handles the request.
        Podcast_1582770721_e2d75b5987_PlaylistManager.setCurrentPlaylist(expander.build());
        expandPlaylistIntent.putExtra(
                "com.ixlerel.dev14624.app612707.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast_1582770721_e2d75b5987_track_files);
        expandPlaylistIntent.putExtra(
                "com.ixlerel.dev14624.app612707.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast_1582770721_e2d75b5987_track_titles);
        expandPlaylistIntent.putExtra(
                "com.ixlerel.dev14624.app612707.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast_1582770721_e2d75b5987_track_descriptions);
        expandPlaylistIntent.putExtra(
                "com.ixlerel.dev14624.app612707.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast_1582770721_e2d75b5987_track_types);
        expandPlaylistIntent.putExtra(
                "com.ixlerel.dev14624.app612707.PlaylistManager.extra.FILENAME",
                "Podcast_1582770721_e2d75b5987_playlist.json");
        expandPlaylistIntent.putExtra(
                "com.ixlerel.dev14624.app612707.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylistIntent);
        startRefreshAnimation();
    }

    /**
     * Makes the adapter show the current playlist. The first call creates the adapter; later calls
     * hand it the new list and, when bound, the cache service. The saved scroll position is then
     * restored, and any autoplay request from the launch intent is carried out. Returns early
     * while recyclerView is still null.
     */
    private void bindAdapter() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            audioCacheService));
        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheStatus(audioCacheService);
                }
            }
        }
        // Restored after the adapter has its data, so the saved position refers to the list now on
        // screen.
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            // The track is started only when the service is stopped, or is paused on a
            // different playlist. autoPlayTrack is reset to -1 either way, so it is consumed at
            // most once.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isPlayingFrom(audioService.getPlaylist());
                boolean shouldResume = audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist);
                if (shouldResume) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playOnConnect) {
                boolean isSamePlaylist = playlist.isPlayingFrom(audioService.getPlaylist());
                boolean shouldResume = audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist);
                if (shouldResume) {
                    playTrackAt(0);
                }
            } else {
                // With neither an autoplay index nor playOnConnect set, nothing is started and the
                // flag is left untouched.
                return;
            }
            playOnConnect = false;
        }
    }

    /**
     * Takes the shuffle mode from the first source that exists: the playlist, then the bound
     * service, then SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        if (playlist != null) {
            shuffleMode = playlist.shuffleMode;
        } else if (audioService != null) {
            shuffleMode = audioService.getShuffleMode();
        } else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Reads the index written by saveListState under "listIndex", defaulting to 0 when none was
     * stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row together with the playlist's playback state and current
     * index in this activity's private preferences. NO_POSITION occurs, for example, on an empty
     * list, and is stored as 0 so restoreScrollPosition never scrolls to -1. commit writes
     * synchronously, so the values are on disk before onPause returns.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int position =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs =
                    getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString(
                                "playerState",
                                playlist.playbackState.name());
                        editor.putInt(
                                "currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both service and playlist exist and the service is playing from this same
     * list. The prev and next buttons and AudioServiceReceiver use it to decide whether service
     * actions apply to this screen.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isPlayingFrom(
                        audioService.getPlaylist());
    }

    /**
     * Expands the refresh item's action view as the busy indicator. If the menu is not built yet,
     * the request is remembered in progressRequested and replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressRequested = false;
        } else {
            progressRequested = true;
        }
    }

    /**
     * Collapses the busy indicator when it exists and always clears any pending request, so a
     * later menu rebuild does not restart it.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRequested = false;
    }

    /**
     * Publishes the current playlist to the manager before sending SAVE. The manager saves
     * whatever list is current, so this order decides which list is written to the JSON file.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.ixlerel.dev14624.app612707.Podcast_1582770721_e2d75b5987.PlaylistManager.action.SAVE",
                null,
                this,
                Podcast_1582770721_e2d75b5987_PlaylistManager.class);
        saveIntent.putExtra(
                "com.ixlerel.dev14624.app612707.PlaylistManager.extra.FILENAME",
                "Podcast_1582770721_e2d75b5987_playlist.json");
        Podcast_1582770721_e2d75b5987_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Keeps the text for onSaveInstanceState and looks the view up lazily. playTrackAt and onStop
     * clear trackTitleView, so the next call finds it again after the controls may have changed.
     */
    private void setStatusText(String status) {
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView =
                    (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * Moves the playlist cursor to index, then takes the item from the adapter, not the playlist.
     * Nothing plays when the adapter or item is missing, or the service is unbound. Otherwise the
     * service gets the list, player type 2 and autostart, and a play intent carries the index plus
     * a SEEK_TO offset when the cache holds saved progress. The service is bound with that same
     * intent if it is not already bound.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem;
        if (adapter != null) {
            selectedItem = (AudioItem) adapter.getItem(index);
        } else {
            selectedItem = null;
        }
        if (selectedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoStart(true);
                Intent playThisIndexIntent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                playThisIndexIntent.putExtra(
                        "com.ixlerel.dev14624.app612707.extra.TRACK_INDEX",
                        index);
                // getProgress returns a negative value when there is no saved position, and then
                // no SEEK_TO is added and playback starts from the beginning. A stored 90000 adds
                // SEEK_TO 90000.
                if (audioCacheService != null) {
                    int cachedProgress =
                            audioCacheService.getProgress(selectedItem.uri);
                    if (cachedProgress >= 0) {
                        playThisIndexIntent.putExtra(
                                "com.ixlerel.dev14624.app612707.extra.SEEK_TO",
                                cachedProgress);
                    }
                }
                startService(playThisIndexIntent);
                trackTitleView = null;
                // audioBinding is set before bindService so onStart does not issue a second bind
                // while this one is pending. audioConnection sets audioBound when the connection
                // arrives.
                if (!audioBound) {
                    audioBinding = true;
                    bindService(
                            playThisIndexIntent,
                            audioConnection,
                            BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Checks the conditions in order: storage mounted, playlist present, index valid, item not a
     * live stream, and telephony present for ringtones. It then starts SetRingtoneService with the
     * item, the playlist folder and the type. Each failed check shows its own long toast instead.
     * The service reports back through SetRingtoneReceiver.
     */
    private void setTrackAs(
            int trackIndex,
            int ringtoneType) {
        if (hasExternalStorage()) {
            if (playlist != null) {
                AudioItem sourceItem = playlist.isValidIndex(trackIndex)
                        ? playlist.getItem(trackIndex)
                        : null;
                if (sourceItem != null) {
                    if (!sourceItem.type.isLiveStream()) {
                        // Only the ringtone type needs a phone radio. Notification and alarm
                        // sounds are allowed on devices where hasTelephony is false.
                        if (hasTelephony()
                                || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent setRingtoneIntent =
                                    new Intent(
                                            this,
                                            SetRingtoneService.class);
                            setRingtoneIntent.putExtra(
                                    "com.ixlerel.dev14624.app612707.SetRingtoneService.AUDIO_ITEM",
                                    sourceItem);
                            setRingtoneIntent.putExtra(
                                    "com.ixlerel.dev14624.app612707.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            setRingtoneIntent.putExtra(
                                    "com.ixlerel.dev14624.app612707.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(setRingtoneIntent);
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called by the fetch tasks' listeners and by onPrepareDialog. It clears the task and pending
     * item at once, then posts the UI work through handler, which was created on the main thread
     * with the activity. The posted code replaces the progress dialog with the results dialog.
     */
    private void showTrackInfo(final AudioItem item, final StationInfo result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            // Removing the progress dialog rather than dismissing it makes the
                            // next showDialog(TRACK_INFO_GETTING_PROGRESS) create it again through
                            // onCreateDialog.
                            removeDialog(TRACK_INFO_GETTING_PROGRESS);
                            String text;
                            String shoutcast = "";
                            // StationInfo.empty() is compared by reference, so only that exact
                            // instance counts as "no info"; a different object with blank fields
                            // still takes this branch.
                            if (result != null && result != StationInfo.empty()) {
                                String lineBreak = System.getProperty("line.separator");
                                if (result.getSongTitle().length() > 0) {
                                    text = item.title + lineBreak + lineBreak + result.getSongTitle();
                                } else {
                                    text = item.title;
                                }
                                // A nonzero result.status selects the online string. Zero selects
                                // offline.
                                shoutcast = getString(result.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) + lineBreak
                                        + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineBreak
                                        + getString(R.string.metadata_peak_listeners, result.peakListeners) + lineBreak
                                        + getString(R.string.metadata_max_listeners, result.maxListeners) + lineBreak
                                        + getString(R.string.metadata_bitrate, result.bitrate);
                            } else {
                                text = item.title;
                            }
                            // These fields feed onPrepareDialog. Artist, album and year are
                            // cleared so values from an earlier dialog do not reappear, and the
                            // scroll position restarts at the top.
                            trackInfoTitle = text;
                            trackInfoShoutcast = shoutcast;
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            trackInfoShowing = true;
                            // showDialog creates the dialog through onCreateDialog the first time
                            // only, but onPrepareDialog runs on every show, so the fields set just
                            // above are applied each time.
                            showDialog(TRACK_INFO_DISPLAY_RESULTS);
                            // A station that gave no info is not asked again for this uri.
                            if (item.type.isLiveStream() && (result == null || result == StationInfo.empty())) {
                                lastBadHtml = item.uri;
                            }
                        }
                    });
        }
    }

    /**
     * The same click listener serves both buttons, so it must branch on the button value. Back or
     * a tap outside the dialog skips both buttons and reaches cancelListener.
     */
    private void showPermissionRationale(
            String message,
            DialogInterface.OnClickListener handler,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Copies the field once, because this method also runs inside CacheRefreshTask on a worker
     * thread while onStop may set the field to null. It returns false for a null or empty path or
     * an unbound cache. Otherwise it checks whether the cache service's file for that path exists.
     */
    private boolean cachedFileExists(String path) {
        final AudioCacheService audioCacheService = this.audioCacheService;
        return audioCacheService != null
                && path != null
                && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * False for null and for the uri last recorded in lastBadHtml. A live stream already known to
     * give no station info is therefore not fetched again.
     */
    private boolean isNewBadHtml(String html) {
        return html != null
                && !html.equals(lastBadHtml);
    }

    /**
     * Before Android 6.0 write-settings access needs no grant, so this is true; from 6.0 on the
     * system is asked.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this)
                : true;
    }

    /**
     * Records the pending request, then explains why access is needed. OK opens the system's
     * write-settings screen with request code 50, and onActivityResult checks the grant and
     * continues with the storage step. Cancel or back drops the pending request.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        showPermissionRationale(
                getString(
                        R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        "android.settings.action.MANAGE_WRITE_SETTINGS");
                                // A package: uri opens the settings page of this app in
                                // particular, not the general list of apps.
                                intent.setData(Uri.parse("package:com.ixlerel.dev14624.app612707"));
                                startActivityForResult(
                                        intent,
                                        50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands newPlaylist to the bound service while keeping the service's playback position. If the
     * service's list differs in content and the service is playing some other list, the method
     * returns and the service is left untouched. Otherwise the current index is carried over: the
     * service's index is kept when it still points at the playing item, or else the item is looked
     * up in the new list, first as an item and then by uri.
     */
    private void setPlaylistOnService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.syncState();
                if (!servicePlaylist.contentEquals(playlist)) {
                    if (!servicePlaylist.isPlayingFrom(newPlaylist)) {
                        return;
                    }
                    // For example, service index 3 that still holds the current item keeps 3. If
                    // it drifted, a lookup that finds the item at 5 sets 5, and a miss gives -1,
                    // which isValidIndex rejects, leaving newPlaylist's own index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(
                            servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's state so the context menu, which reads
                // playlist.playbackState, matches the actual player.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * The field holds the most recent task, and only that task is cancelled by onStop. Each call
     * starts a fresh pass over the whole playlist.
     */
    private void startCacheRefresh() {
        cacheRefreshTask = new CacheRefreshTask();
        if (cacheRefreshTask != null) {
            cacheRefreshTask.execute();
        }
    }

    /**
     * Each run shows or hides the current-time view according to blinkVisible, then flips the
     * flag, so every two runs make one full blink cycle.
     */
    private Runnable blinkListener =
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(
                                blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            };

    /**
     * The binder is a ServiceBinder whose serviceRef yields the service object itself, so the
     * activity then calls AudioCacheService methods directly. The connect callback loads cache
     * data, gives the adapter the cache, and starts a refresh pass; the disconnect callback drops
     * the cache data from the adapter.
     */
    private ServiceConnection cacheConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(
                        ComponentName className,
                        IBinder binder) {
                    audioCacheService =
                            (AudioCacheService)
                                    ((ServiceBinder) binder)
                                            .serviceRef.get();
                    cacheBound = true;
                    // The shared cache file is selected first and this podcast's own file is
                    // merged into it. onStart repeats the same two steps when the service is
                    // already bound.
                    audioCacheService.switchFile("audio_cache.dat");
                    audioCacheService.loadAndMerge("Podcast_1582770721_e2d75b5987_cache.dat");
                    // Autostart is requested only when the service is already playing this
                    // playlist.
                    if (audioService != null && playlist != null
                            && playlist.isPlayingFrom(audioService.getPlaylist())) {
                        audioService.setAutoStart(true);
                    }
                    PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setCacheStatus(audioCacheService);
                    }
                    startCacheRefresh();
                }

                @Override
                public void onServiceDisconnected(ComponentName className) {
                    // Only the flags and the adapter's reference are cleared here. The
                    // audioCacheService field keeps its value until onStop sets it to null.
                    cacheBound = false;
                    cacheSnapshot = null;
                    PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setCacheStatus(null);
                    }
                }
            };

    /**
     * Three cases follow when the service arrives. With an empty service playlist the service
     * receives this list. When the service already plays this list, its instance replaces the
     * local one. When it plays another list, both are left alone. A cache refresh and any pending
     * autoplay follow. The options menu is rebuilt in every case, because goto_current_track
     * visibility depends on the service.
     */
    private ServiceConnection audioConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(
                        ComponentName className,
                        IBinder binder) {
                    audioService =
                            (AudioService)
                                    ((ServiceBinder)
                                            binder).serviceRef.get();
                    audioBound = true;
                    if (playlist != null && audioService != null) {
                        Playlist audioServicePlaylist =
                                audioService.getPlaylist();
                        if (audioServicePlaylist == null
                                || audioServicePlaylist.size() == 0) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                            audioService.setAutoStart(true);
                        } else if (playlist.isPlayingFrom(audioServicePlaylist)) {
                            // Adopting the service's instance means index and state changes made
                            // by the service show up directly in what the adapter draws.
                            playlist = audioServicePlaylist;
                            audioService.playerType = 2;
                            audioService.setAutoStart(true);
                            PlaylistAdapter adapter =
                                    (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(audioServicePlaylist);
                            }
                        }
                        startCacheRefresh();
                        // autoPlayTrack comes from the launch intent's "AutoPlayTrack" extra.
                        // Whichever runs first with both a playlist and a service, this callback
                        // or bindAdapter, plays it and resets it to -1, so it starts at most once.
                        if (autoPlayTrack >= 0) {
                            playTrackAt(autoPlayTrack);
                            autoPlayTrack = -1;
                            playOnConnect = false;
                        } else if (playOnConnect) {
                            playTrackAt(0);
                            playOnConnect = false;
                        }
                    }
                    supportInvalidateOptionsMenu();
                }

                @Override
                public void onServiceDisconnected(ComponentName className) {
                    // Only the flag is cleared; the stale reference stays in audioService until
                    // onDestroy.
                    audioBound = false;
                }
            };

    /**
     * Created during construction on the main thread, so runnables posted to it run on the UI
     * thread.
     */
    private final Handler handler =
            new Handler();

    /**
     * A background pass that reconciles each playlist entry's cache record with the files on disk
     * and with the service's playback state. doInBackground returns whether any record changed,
     * and onPostExecute redraws the list on the UI thread only in that case.
     */
    final class CacheRefreshTask
            extends AsyncTask<Void, Void, Boolean> {
        public CacheRefreshTask() {
        }

        @Override
        protected Boolean doInBackground(
                Void... params) {
            boolean updateAdapter = false;
            // Read once: onStop and onDestroy clear the fields on the UI thread while this runs.
            final AudioCacheService audioCacheService = Podcast_1582770721_e2d75b5987.this.audioCacheService;
            final AudioService audioService = Podcast_1582770721_e2d75b5987.this.audioService;
            if (playlist != null && audioCacheService != null) {
                boolean storageAvailable = ConnectivityUtils.isExternalStorageAvailable();
                boolean networkAvailable = ConnectivityUtils.isAllowed();
                if (audioService != null) {
                    boolean thisPlaylist =
                            playlist.isPlayingFrom(
                                    audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() becomes the now-playing
                    // item, so no item here is treated as the current song.
                    AudioItem nowPlayingItem = thisPlaylist
                            ? audioService.getCurrentItem()
                            : AudioItem.empty();
                    int itemCount =
                            playlist.size();
                    // isCancelled is checked on every step, so cancel(true) from onStop ends the
                    // loop at the next item even though the playlist is still there.
                    for (int i = 0;
                         i < itemCount
                                 && !isCancelled();
                         ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean thisSong = item.isSameAs(nowPlayingItem);
                            if (audioCacheService.isLoaded(uri)) {
                                CacheItem cacheItem =
                                        audioCacheService.getItem(uri);
                                // A record flagged as downloaded whose file is gone, or whose
                                // storage is unmounted, is marked not downloaded.
                                if (cacheItem.downloaded) {
                                    boolean onDiskNow = storageAvailable && cachedFileExists(cacheItem.filePath);
                                    if (!onDiskNow) {
                                        audioCacheService.setDownloaded(uri, false);
                                        updateAdapter = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean onDiskNow = storageAvailable && cachedFileExists(cacheItem.filePath);
                                    if (onDiskNow) {
                                        audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    updateAdapter = true;
                                }
                                CacheItem.Status cacheStatus =
                                        cacheItem.status;
                                // With a network, queued items that are streamable and not live
                                // start downloading.
                                if (networkAvailable && cacheStatus == CacheItem.Status.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri, false);
                                    }
                                } else if ((cacheStatus == CacheItem.Status.PLAYING
                                        || cacheStatus == CacheItem.Status.STREAMING)
                                        && (!thisPlaylist || !thisSong)) {
                                    audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    updateAdapter = true;
                                }
                            }
                            // The current song's record mirrors the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused. A stopped player leaves the
                            // record as it is.
                            if (thisPlaylist && thisSong) {
                                if (audioService.isPlaying()) {
                                    audioCacheService.setStatus(
                                            uri,
                                            audioService.isStreaming()
                                                    ? CacheItem.Status.STREAMING
                                                    : CacheItem.Status.PLAYING);
                                    updateAdapter = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    updateAdapter = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the disk checks run; playback statuses
                    // are not touched.
                    int itemCount =
                            playlist.size();
                    for (int i = 0;
                         i < itemCount
                                 && !isCancelled();
                         ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.isLoaded(uri)) {
                                CacheItem cacheItem =
                                        audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean onDiskNow = storageAvailable && cachedFileExists(cacheItem.filePath);
                                    if (!onDiskNow) {
                                        audioCacheService.setDownloaded(uri, false);
                                        updateAdapter = true;
                                    }
                                } else {
                                    boolean wasDownloaded =
                                            cacheItem.status
                                                    == CacheItem.Status.DOWNLOADED;
                                    if (wasDownloaded) {
                                        boolean onDiskNow = storageAvailable && cachedFileExists(cacheItem.filePath);
                                        if (!onDiskNow) {
                                            audioCacheService.setStatus(
                                                    uri,
                                                    CacheItem.Status.NONE);
                                        } else {
                                            audioCacheService.setDownloaded(uri, true);
                                        }
                                        updateAdapter = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return updateAdapter;
        }

        @Override
        protected void onPostExecute(Boolean updateAdapter) {
            // A cancelled task leaves the adapter alone, since onStop may already have dropped the
            // cache reference the rows would read.
            if (!isCancelled() && updateAdapter) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Copies the service position into the seek bar and the current-time label. -1 means no
     * position, and the label then reads "0:00". While the service is playing it posts itself on
     * the seek bar again after 1000 ms, so the updates stop by themselves once playback stops or
     * the seek bar is cleared.
     */
    private Runnable progressUpdater =
            new Runnable() {
                @Override
                public void run() {
                    if (audioService != null) {
                        if (seekBar != null) {
                            int progress = audioService.getCurrentPosition();
                            if (progress != -1) {
                                seekBar.setProgress(progress);
                                if (currentTimeView == null) {
                                    currentTimeView =
                                            (TextView) findViewById(R.id.time_current);
                                }
                                if (currentTimeView != null) {
                                    currentTimeView.setText(TimeFormatter.formatMillis(progress));
                                }
                            } else {
                                seekBar.setProgress(progress);
                                if (currentTimeView == null) {
                                    currentTimeView =
                                            (TextView) findViewById(R.id.time_current);
                                }
                                if (currentTimeView != null) {
                                    currentTimeView.setText("0:00");
                                }
                            }
                            if (audioService.isPlaying()) {
                                seekBar.postDelayed(progressUpdater, 1000L);
                            }
                        }
                    }
                }
            };

    /**
     * Sets the starting state for every flag and sentinel. The field initializers have already run
     * when this body starts, so blinkListener exists when BlinkHandler receives it.
     */
    public Podcast_1582770721_e2d75b5987() {
        appNameId = -1;
        canSetRingtone = false;
        canSetNotification = false;
        canSetAlarm = false;
        audioBound = false;
        audioBinding = false;
        shareEnabled = true;
        shareMenuVisible = true;
        blinkVisible = false;
        blinkTimer = new BlinkHandler(blinkListener);
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
        ringtoneReceiver = null;
        displayRotation = -1;
        autoPlayTrack = -1;
        savedSeekPosition = -536870913;
        savedDuration = -536870913;
        playerType = PlayerType.STREAM;
        statusToast = null;
    }

    /**
     * A missing TelephonyManager counts as having telephony, so the ringtone option is blocked
     * only when the phone type is positively PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        TelephonyManager tm =
                (TelephonyManager) getSystemService(
                        TELEPHONY_SERVICE);
        return tm == null
                || tm.getPhoneType()
                != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only in the MEDIA_MOUNTED state; read-only and unmounted states both count as
     * unavailable.
     */
    private static boolean hasExternalStorage() {
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1582770721_e2d75b5987_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared parentChecker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(
                this,
                "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The override body is empty and super is not called, so the superclass's onUserLeaveHint does
     * not run for this activity.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * -1 means no autoplay request. onCreate fills it from the launch intent, and bindAdapter or
     * audioConnection consumes it.
     */
    private int autoPlayTrack = -1;

    /**
     * Inflates the controls and list first, then restores dialog and refresh state from the
     * bundle, then reads autoplay from the intent. Only after that does it either ask the manager
     * for the playlist or build it from resources. bindAdapter needs recyclerView and
     * autoPlayTrack to be set before it runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1582770721_e2d75b5987_activity_title);
        // The controls (track title, times, seek bar, buttons naming onClick) fill the stub.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.inflate();
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1) {
            appNameId = AppUtils.getAppNameId(this);
        }
        boolean hadTrackInfoGetting = false;
        // Restores the track-info dialog state that onSaveInstanceState wrote. Status text goes
        // back onto the title view at once, and the refresh flags feed onCreateOptionsMenu later.
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A fetch that was in progress when the activity was recreated counts like an open
            // dialog for the playlist load below.
            hadTrackInfoGetting = pendingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressRequested = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        Intent startingIntent = getIntent();
        if (startingIntent != null) {
            // Missing extras give -1, which means no autoplay.
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }
        playOnConnect = false;
        // If the manager is idle, an expandable playlist is loaded asynchronously, and a fixed one
        // is built from resources and bound immediately. If the manager is busy after a
        // recreation, its broadcast delivers the list later. On a fresh start a stored LOADING or
        // EXPANDING status may be left from a process that was killed, so the request is made.
        if (savedInstanceState == null || !Podcast_1582770721_e2d75b5987_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Podcast_1582770721_e2d75b5987_track_types,
                    R.array.Podcast_1582770721_e2d75b5987_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The limit is one day. While a track-info dialog is showing or being fetched, 0 is
                // passed instead. The manager receives the value as MAX_AGE_MILLISECS.
                loadPlaylist(hadTrackInfoGetting || trackInfoShowing ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // Fixed list: the expander fills itself from the four resource arrays and returns
                // the expander to use, so the reassignment must be kept. The result is bound
                // immediately with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Podcast_1582770721_e2d75b5987/podcast_playlist_2";
                expander = expander.fromResources(
                        this,
                        R.array.Podcast_1582770721_e2d75b5987_track_files,
                        R.array.Podcast_1582770721_e2d75b5987_track_titles,
                        R.array.Podcast_1582770721_e2d75b5987_track_descriptions,
                        R.array.Podcast_1582770721_e2d75b5987_track_types);
                expander.loadType = Playlist.LoadType.MANUAL;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClass = "com.ixlerel.dev14624.app612707.Podcast_1582770721_e2d75b5987_Episode";
                playlist = expander.build();
                bindAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Podcast_1582770721_e2d75b5987_track_types,
                        R.array.Podcast_1582770721_e2d75b5987_track_files);
                refreshNeeded = playlistExpandable;
            }
            // After recreation during an expand, the busy indicator is restarted;
            // PLAYLIST_EXPANDED will stop it.
            if (Podcast_1582770721_e2d75b5987_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys on this screen adjust the music stream, not the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The rotation current at creation is recorded in displayRotation.
        Display d =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves scroll position and playback state every time the screen leaves the foreground, so
     * restoreScrollPosition has fresh values later.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingConfig = false;
    }

    /**
     * Runs when a stopped activity comes back. For expandable lists, a manager status of EXPANDED
     * triggers a new expand and SAVED triggers a load with a one-day limit. Any other status
     * leaves the list as it is. AdManager.resume is called only on this expandable path.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status =
                    Podcast_1582770721_e2d75b5987_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Binds AudioService and AudioCacheService unless a binding exists or is pending. It then
     * registers each local receiver whose field is null. onStop unbinds, unregisters and nulls
     * them, so each start pairs with one stop.
     */
    @Override
    public void onStart() {
        super.onStart();
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        playerType = PodcastPreferences.getPlayerType(this);
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            Intent bindIntent = new Intent(
                    "com.ixlerel.dev14624.app612707.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            bindIntent.putExtra("com.ixlerel.dev14624.app612707.extra.PLAYER_TYPE", 2);
            bindService(bindIntent, audioConnection, BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so it keeps running after onStop unbinds.
        // BIND_IMPORTANT asks the system to treat it with the priority of a foreground client.
        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
            Intent cacheIntent = new Intent(
                    "com.ixlerel.dev14624.app612707.AudioCache.action.START",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast_1582770721_e2d75b5987_cache.dat");
        }
        // The filter lists every cache broadcast that AudioCacheServiceReceiver checks for, so any
        // action added there must also be added here.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev14624.app612707.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev14624.app612707.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.ixlerel.dev14624.app612707.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.ixlerel.dev14624.app612707.AudioCache.broadcast.DELETED");
            filter.addAction("com.ixlerel.dev14624.app612707.AudioCache.broadcast.LOADED");
            filter.addAction("com.ixlerel.dev14624.app612707.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev14624.app612707.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev14624.app612707.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev14624.app612707.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev14624.app612707.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev14624.app612707.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev14624.app612707.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev14624.app612707.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev14624.app612707.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev14624.app612707.Podcast_1582770721_e2d75b5987.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev14624.app612707.Podcast_1582770721_e2d75b5987.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev14624.app612707.Podcast_1582770721_e2d75b5987.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev14624.app612707.Podcast_1582770721_e2d75b5987.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev14624.app612707.Podcast_1582770721_e2d75b5987.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, since the expand
     * request also saves. It then cancels the refresh task and unbinds audio. The adapter drops
     * its cache reference before the cache save and unbind, and all four receivers are
     * unregistered. View references are dropped last, so later lookups find fresh views.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Podcast_1582770721_e2d75b5987_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }
        // The adapter loses its cache reference before the cache service is unbound, so rows drawn
        // after this point do not read cache state.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheStatus(null);
        }
        // requestSave must run before the cache binding is released, which sets
        // audioCacheService to null.
        AudioCacheService.requestSave(this, audioCacheService);
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            audioCacheService = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels any track-info fetch so its listener does not post dialog work for a destroyed
     * activity, then drops the service reference kept since onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Builds the dialog for id 2 (results) or id 3 (progress) once; Android reuses it until
     * removeDialog. The content is filled in, and for id 3 the fetch is started, in
     * onPrepareDialog. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DISPLAY_RESULTS:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // OK and cancel both clear trackInfoShowing, so the dialog is not
                                // reopened after recreation.
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
                break;

            case TRACK_INFO_GETTING_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the running fetch and removes the dialog, so the
                // next request creates a new one. Nothing happens if no task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(TRACK_INFO_GETTING_PROGRESS);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The text shown by the results dialog. showTrackInfo sets these fields, onSaveInstanceState
     * saves them, and onCreate restores them, so an open dialog keeps its content across rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Uri of the last live stream that returned no station info. It is written by showTrackInfo's
     * posted runnable and read by isNewBadHtml.
     */
    volatile String lastBadHtml;
    boolean trackInfoShowing;
    /**
     * The item whose info is being fetched; it is non-null from the menu tap until showTrackInfo
     * runs. It is saved as a Parcelable, so a fetch interrupted by recreation counts as pending
     * again in onCreate.
     */
    AudioItem pendingTrackInfoItem;
    ProgressTask trackInfoTask;
    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; a key changed on one side must
     * change on the other.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Dialog ids passed to showDialog and removeDialog and matched in onCreateDialog and
     * onPrepareDialog.
     */
    private static final int TRACK_INFO_GETTING_PROGRESS = 3;
    private static final int TRACK_INFO_DISPLAY_RESULTS = 2;
    private View trackInfoView;
    int trackInfoScrollY;

    /**
     * -1 means no light muted swatch was found, and the stored color is then left unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int lightMutedSwatch, int darkMutedSwatch) {
        if (lightMutedSwatch != -1) {
            toolbarSwatchColor = lightMutedSwatch;
        }
    }

    /**
     * For the results dialog, each section (artist, album, year, trackInfoShoutcast, description)
     * has a heading, an underline and a text view. All three are shown when the text is non-empty
     * and set to GONE otherwise. For the progress dialog, this method starts the fetch itself,
     * choosing a task by item kind. With no pending item the spinner is removed.
     */
    @Override
    protected void onPrepareDialog(int dialogType, Dialog dialog) {
        super.onPrepareDialog(dialogType, dialog);
        if (dialogType == TRACK_INFO_DISPLAY_RESULTS) {
            if (trackInfoShowing && trackInfoView != null) {
                TextView titleView = (TextView)
                        trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or null title shows the track_has_no_title string instead of a
                    // blank line.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                View artistUnderline = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)
                        trackInfoView.findViewById(R.id.artist_text);
                boolean haveArtist = (trackInfoArtist != null && trackInfoArtist.length() > 0);
                if (haveArtist) {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.VISIBLE);
                    }
                    if (artistUnderline != null) {
                        artistUnderline.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.GONE);
                    }
                    if (artistUnderline != null) {
                        artistUnderline.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                View albumUnderline = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView)
                        trackInfoView.findViewById(R.id.album_text);
                boolean haveAlbum = (trackInfoAlbum != null && trackInfoAlbum.length() > 0);
                if (haveAlbum) {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.VISIBLE);
                    }
                    if (albumUnderline != null) {
                        albumUnderline.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.GONE);
                    }
                    if (albumUnderline != null) {
                        albumUnderline.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                View yearUnderline = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView)
                        trackInfoView.findViewById(R.id.year_text);
                boolean haveYear = (trackInfoYear != null && trackInfoYear.length() > 0);
                if (haveYear) {
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.VISIBLE);
                    }
                    if (yearUnderline != null) {
                        yearUnderline.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.GONE);
                    }
                    if (yearUnderline != null) {
                        yearUnderline.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastUnderline = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView)
                        trackInfoView.findViewById(R.id.shoutcast_text);
                boolean haveShoutcast = (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0);
                if (haveShoutcast) {
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastUnderline != null) {
                        shoutcastUnderline.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.GONE);
                    }
                    if (shoutcastUnderline != null) {
                        shoutcastUnderline.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                View decriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                View descriptionUnderline = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView)
                        trackInfoView.findViewById(R.id.description_text);
                boolean haveDescription = (trackInfoDescription != null && trackInfoDescription.length() > 0);
                if (haveDescription) {
                    if (decriptionLabel != null) {
                        decriptionLabel.setVisibility(View.VISIBLE);
                    }
                    if (descriptionUnderline != null) {
                        descriptionUnderline.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // Posted so the scroll runs after the new text is laid out, when the
                        // content height allows scrolling to the saved offset.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                        }
                    }
                } else {
                    if (decriptionLabel != null) {
                        decriptionLabel.setVisibility(View.GONE);
                    }
                    if (descriptionUnderline != null) {
                        descriptionUnderline.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (dialogType == TRACK_INFO_GETTING_PROGRESS) {
            // onPrepareDialog runs on every showDialog, so each request for this dialog starts a
            // new fetch for the item pending at that moment.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Live streams get station info unless this uri is the last one recorded as
                    // giving none; in that case the empty result is shown without a network call.
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        LoadListener loadListener =
                                new LoadListener() {
                                    @Override
                                    public void onComplete(
                                            StationInfo loadResult) {
                                        showTrackInfo(item, loadResult);
                                    }
                                };
                        StationInfoTask stationInfoTask = new StationInfoTask(loadListener);
                        trackInfoTask = stationInfoTask;
                        stationInfoTask.execute(new String[] { item.uri });
                        return;
                    }
                    showTrackInfo(item, StationInfo.empty());
                    return;
                }
                pendingTrackInfoItem = item;
                LoadListener loadListener =
                        new LoadListener() {
                            @Override
                            public void onComplete(
                                    StationInfo loadResult) {
                                showTrackInfo(item, loadResult);
                            }
                        };
                // Asset items are read through an AssetFileDescriptor. The playlist's folder
                // is used as a path prefix when it is non-empty.
                if (item.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(loadListener);
                    trackInfoTask = assetTask;
                    try {
                        String filePath = item.uri;
                        String audioFolder =
                                playlist != null ? playlist.folder : null;
                        if (audioFolder != null
                                && !"".equals(audioFolder)) {
                            filePath = audioFolder + "/" + filePath;
                        }
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filePath) });
                    } catch (IOException e1) {
                        e1.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, StationInfo.empty());
                                        }
                                    });
                        }
                    }
                    return;
                }
                // All remaining items, neither live streams nor assets, are fetched by
                // HtmlLoadTask using their uri.
                HtmlLoadTask htmlLoadTask = new HtmlLoadTask(loadListener);
                trackInfoTask = htmlLoadTask;
                htmlLoadTask.execute(new String[] { item.uri });
                return;
            }
            // No pending item, for example after recreation with nothing in flight: the spinner is
            // removed on the next main-loop pass rather than during its own preparation.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(TRACK_INFO_GETTING_PROGRESS);
                    }
                });
            }
        }
    }

    /**
     * menuInfo is the track index. Each entry uses it as the item id and an action constant as the
     * group id, which onContextItemSelected reads back. Remote, uncached, non-local tracks get
     * download, stream and transport entries. Other tracks get play, transport and delete entries.
     * Without a bound cache service only the header and share are offered.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int menuInfo) {
        if (playlist != null && playlist.isValidIndex(menuInfo)) {
            AudioItem selectedItem = playlist.getItem(menuInfo);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                // "This selected" means the service plays this list and the tapped row is its
                // current index; pause, stop and service-position rewind depend on it.
                boolean thisSelected = audioService != null && playlist.isPlayingFrom(audioService.getPlaylist()) && playlist.isCurrent(menuInfo);
                if (selectedItem != null && selectedItem.isRemote() && !selectedItem.isLocalFile() && !audioCacheService.isCached(selectedItem.uri)) {
                    if (downloadActionsEnabled) {
                        CacheItem.Status downloadStatus = audioCacheService.getStatus(selectedItem.uri);
                        // Download is offered only when the track is not queued, downloading,
                        // downloaded or playing. For example, NONE or STOPPED shows both download
                        // entries, while STREAMING shows only plain download.
                        boolean showDB = downloadStatus != CacheItem.Status.QUEUED
                                && downloadStatus != CacheItem.Status.DOWNLOADING
                                && downloadStatus != CacheItem.Status.DOWNLOADED
                                && downloadStatus != CacheItem.Status.PLAYING;
                        if (showDB) {
                            if (audioCacheService.getStatus(selectedItem.uri) != CacheItem.Status.STREAMING) {
                                menu.add(
                                        DOWNLOAD_AND_BACKGROUND_GROUP_ID,
                                        menuInfo,
                                        0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(
                                    DOWNLOAD_GROUP_ID,
                                    menuInfo,
                                    0,
                                    R.string.audio_context_menu_download);
                        }
                    }
                    if (audioCacheService.getStatus(selectedItem.uri) == CacheItem.Status.DOWNLOADING) {
                        menu.add(CANCEL_DOWNLOAD_GROUP_ID, menuInfo, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.Status streamStatus = audioCacheService.getStatus(selectedItem.uri);
                    // Stream is hidden while the track is streaming, downloading, downloaded or
                    // playing; a QUEUED track can still be streamed.
                    boolean showStream = streamStatus != CacheItem.Status.STREAMING
                            && streamStatus != CacheItem.Status.DOWNLOADING
                            && streamStatus != CacheItem.Status.DOWNLOADED
                            && streamStatus != CacheItem.Status.PLAYING;
                    if (showStream) {
                        menu.add(
                                STREAM_GROUP_ID,
                                menuInfo,
                                0,
                                R.string.audio_context_menu_stream);
                    }
                    if (thisSelected && audioService.isPlaying()) {
                        menu.add(PAUSE_GROUP_ID, menuInfo, 0, R.string.audio_context_menu_pause);
                    }
                    // For the playing track, rewind is offered once the service position is past
                    // 0. For any other track it is offered when the cache holds saved progress
                    // above 0.
                    if (thisSelected && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(STOP_GROUP_ID, menuInfo, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(REWIND_GROUP_ID, menuInfo, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(selectedItem.uri) > 0) {
                        menu.add(REWIND_GROUP_ID, menuInfo, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // For local or cached tracks the state comes from playlist.playbackState,
                    // which setPlaylistOnService copies from the service. Play is offered unless
                    // this exact track is playing.
                    AudioService.PlaybackState playbackState = playlist.playbackState;
                    if (!thisSelected || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(PLAY_GROUP_ID, menuInfo, 0, R.string.audio_context_menu_play);
                    }
                    if (thisSelected) {
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(PAUSE_GROUP_ID, menuInfo, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(STOP_GROUP_ID, menuInfo, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(REWIND_GROUP_ID, menuInfo, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(selectedItem.uri) > 0) {
                        menu.add(REWIND_GROUP_ID, menuInfo, 0, R.string.audio_context_menu_rewind);
                    }
                    if (selectedItem != null && audioCacheService.isCached(selectedItem.uri)) {
                        menu.add(
                                DELETE_GROUP_ID,
                                menuInfo,
                                0,
                                R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) {
                menu.add(SHARE_GROUP_ID, menuInfo, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Action ids used as menu group ids. RINGTONE, NOTIFICATION and ALARM are 1, 2 and 3, the same
     * numbers passed as permission request codes for those actions. Each value must stay unique so
     * the switch in onContextItemSelected picks one action.
     */
    private static final int PLAY_GROUP_ID = 15;
    private static final int PAUSE_GROUP_ID = 16;
    private static final int REWIND_GROUP_ID = 18;
    private static final int STOP_GROUP_ID = 17;
    private static final int STREAM_GROUP_ID = 14;
    private static final int DOWNLOAD_GROUP_ID = 12;
    private static final int DOWNLOAD_AND_BACKGROUND_GROUP_ID = 11;
    private static final int CANCEL_DOWNLOAD_GROUP_ID = 13;
    private static final int DELETE_GROUP_ID = 19;
    private static final int SHARE_GROUP_ID = 4;
    private static final int NOTIFICATION_GROUP_ID = 2;
    private static final int RINGTONE_GROUP_ID = 1;
    private static final int ALARM_GROUP_ID = 3;
    private static final int TRACK_INFO_GROUP_ID = 6;

    /**
     * goto_current_track is visible only while the service plays this list and the list has a
     * current index. audioConnection and the playlist receiver call supportInvalidateOptionsMenu
     * so this is re-evaluated.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                visible = playlist.isPlayingFrom(audioService.getPlaylist())
                        && playlist.getCurrentIndex() != -1;
            }
            menuItem.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share is pinned as an always-visible action. Refresh is kept only when refreshNeeded; it is
     * then stored so the busy indicator can attach, and a request made before the menu existed is
     * replayed. The inflater and menu then go to the superclass's three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRequested) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Applies the mode to the service and the playlist when each exists, stores its enum name
     * under REPEAT_MODE in a named preferences file, and shows msgString if it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msgString) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences =
                getSharedPreferences("com.ixlerel.dev14624.app612707.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        showStatusToast(msgString);
    }

    /**
     * Null or empty messages show nothing. Otherwise the single reused toast gets the new text, so
     * rapid changes update one toast.
     */
    private void showStatusToast(String msgString) {
        if (msgString != null && msgString.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(msgString);
                statusToast.show();
            }
        }
    }

    /**
     * The playlist, which the service plays from, takes the shuffle mode; the toast shows it like
     * setRepeatMode's.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msgString) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        showStatusToast(msgString);
    }

    /**
     * Returns true for every item handled here. When result stays false, for example a shuffle
     * item with no playlist, the superclass gets the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.preferences:
                Intent settingsIntent =
                        new Intent(this, PodcastPreferences.class);
                startActivity(settingsIntent);
                result = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;

            // Opens the episode screen for the current track when the service plays this list.
            // Otherwise it shows no_current_track; both paths report the item as handled.
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean thisPlaylist = playlist.isPlayingFrom(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    if (thisPlaylist && index != -1) {
                        Intent playbackActivity =
                                new Intent(this, Podcast_1582770721_e2d75b5987_Episode.class);
                        playbackActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        playbackActivity.putExtra("TRACK_INDEX", index);
                        Podcast_1582770721_e2d75b5987_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(playbackActivity);
                        result = true;
                        break;
                    }
                }
                result = true;
                Toast
                        .makeText(
                                Podcast_1582770721_e2d75b5987.this,
                                R.string.no_current_track,
                                Toast.LENGTH_LONG).show();
                break;

            // Menu shuffle choices change the playlist only, with no toast. With no playlist
            // nothing changes and the superclass gets the item.
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    setShuffleMode(shuffleMode, null);
                    result = true;
                }
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    setShuffleMode(shuffleMode, null);
                    result = true;
                }
                break;
            }

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            // Stores the scroll position, then forces a full expand regardless of the age of any
            // saved list.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            // Prefers the service's track: listening_to with its title, unless the title is empty
            // or equals the no_track string, followed by the item's uri. With no service track it
            // falls back to describeTrack of the playlist's current item, and with neither it uses
            // the app name. For example, title "Ep 3" and uri u give the listening_to text for "Ep
            // 3", a space, then u.
            case R.id.share: {
                String trackText = "";
                if (audioService != null
                        && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null
                            && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (trackText.length() > 0) {
                            trackText += " ";
                        }
                        trackText += currentItem.uri;
                    }
                } else if (playlist != null
                        && playlist.getCurrentIndex() != -1) {
                    trackText =
                            describeTrack(
                                    playlist.getCurrentItem());
                }
                String shareText = trackText.length() == 0
                        ? getString(
                                R.string.listening_to,
                                AppUtils.getAppName(this, appNameId))
                        : trackText;
                Intent shareIntent =
                        new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(
                        Intent.EXTRA_TEXT,
                        shareText);
                startActivity(shareIntent);
                result = true;
                break;
            }

            default:
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * The item id is the track index set in populateContextMenu, and the group id picks the
     * action. An id of -1 or an unknown group goes to the superclass. Every handled group returns
     * true, even when its guards stop it from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            boolean countEvent = false;
            switch (groupId) {
                // Write-settings access is sorted out first, then storage permission, both
                // carrying code 1. The alarm and notification branches below do the same with
                // codes 3 and 2.
                case RINGTONE_GROUP_ID:
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            requestStorageThenSetTrack(
                                    1,
                                    index);
                        } else {
                            requestWriteSettings(
                                    1,
                                    index);
                        }
                    }
                    break;

                case NOTIFICATION_GROUP_ID:
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            requestStorageThenSetTrack(
                                    2,
                                    index);
                        } else {
                            requestWriteSettings(
                                    2,
                                    index);
                        }
                    }
                    break;

                case ALARM_GROUP_ID:
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            requestStorageThenSetTrack(
                                    3,
                                    index);
                        } else {
                            requestWriteSettings(
                                    3,
                                    index);
                        }
                    }
                    break;

                // Shares one track using describeTrack; a missing item or playlist shows an error
                // toast instead of starting the share sheet.
                case SHARE_GROUP_ID:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(index);
                            if (shareItem != null) {
                                String shareText = describeTrack(shareItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(
                                            R.string.listening_to,
                                            AppUtils.getAppName(this, appNameId));
                                }
                                shareIntent =
                                        new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(
                                        Intent.EXTRA_TEXT,
                                        shareText);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // The pending item must be set before showDialog, because onPrepareDialog reads it
                // to start the fetch.
                case TRACK_INFO_GROUP_ID:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            pendingTrackInfoItem = item1;
                            showDialog(TRACK_INFO_GETTING_PROGRESS);
                        }
                    }
                    break;

                case DOWNLOAD_AND_BACKGROUND_GROUP_ID:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null
                                && item1.isRemote()
                                && !item1.type.isLiveStream()) {
                            // A new request code per download gives each autoplay PendingIntent
                            // its own extras (index and title). Without FLAG_UPDATE_CURRENT, a
                            // repeated code and an equal intent would return the earlier
                            // PendingIntent unchanged.
                            int requestCode = IdGenerator.nextId();
                            PendingIntent playPendingIntent = playPendingIntent(
                                    this,
                                    playlist,
                                    index,
                                    item1.title,
                                    requestCode);
                            // With the cache service bound, the download starts directly with
                            // autoplay. Otherwise a DOWNLOAD intent carrying the same autoplay
                            // PendingIntent starts the service, so the request is not lost while
                            // unbound.
                            if (playPendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(
                                            item1.uri,
                                            false,
                                            true,
                                            playPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.ixlerel.dev14624.app612707.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra(
                                            "com.ixlerel.dev14624.app612707.extra.FROM_URI",
                                            item1.uri);
                                    downloadIntent.putExtra(
                                            "com.ixlerel.dev14624.app612707.extra.AUTOPLAY",
                                            true);
                                    downloadIntent.putExtra(
                                            "com.ixlerel.dev14624.app612707.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);
                                    startService(downloadIntent);
                                }
                                countEvent = true;
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Plain download of a remote, non-live track; unbound cache is reached through a
                // DOWNLOAD intent with AUTOPLAY false.
                case DOWNLOAD_GROUP_ID:
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(index);
                        if (downloadItem != null && downloadItem.isRemote() && !downloadItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(
                                        downloadItem.uri,
                                        false);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.ixlerel.dev14624.app612707.AudioCache.action.DOWNLOAD",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.ixlerel.dev14624.app612707.extra.FROM_URI",
                                        downloadItem.uri);
                                downloadIntent.putExtra(
                                        "com.ixlerel.dev14624.app612707.extra.AUTOPLAY",
                                        false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                // Cancelling needs a bound cache service; without one this does nothing.
                case CANCEL_DOWNLOAD_GROUP_ID:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem cancelVictim =
                                playlist.getItem(index);
                        if (cancelVictim != null) {
                            audioCacheService.cancelDownload(
                                    cancelVictim.uri);
                        }
                    }
                    break;

                // Streaming and playing take the same path; whether the track streams or plays
                // from cache is decided past playTrackAt.
                case STREAM_GROUP_ID:
                case PLAY_GROUP_ID:
                    playTrackAt(index);
                    countEvent = true;
                    break;

                // Pause and stop act only when the tapped row is the service's current track on
                // this list, so a stale menu cannot pause another track.
                case PAUSE_GROUP_ID:
                    if (audioService != null && playlist != null) {
                        boolean thisSelected =
                                playlist.isPlayingFrom(
                                        audioService.getPlaylist())
                                        && playlist.isCurrent(index);
                        if (thisSelected) {
                            audioService.playerType = 2;
                            audioService.setAutoStart(true);
                            Intent pauseIntent = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case STOP_GROUP_ID:
                    if (audioService != null && playlist != null) {
                        boolean thisSelected =
                                playlist.isPlayingFrom(
                                        audioService.getPlaylist())
                                        && playlist.isCurrent(index);
                        if (thisSelected) {
                            audioService.playerType = 2;
                            audioService.setAutoStart(true);
                            Intent stopIntent = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                case REWIND_GROUP_ID:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentItem =
                                playlist.isPlayingFrom(
                                        audioService.getPlaylist())
                                        && playlist.isCurrent(index);
                        boolean needsListUpdate = false;
                        // For the current track, the service seeks to 0 and the cached progress is
                        // also reset. For other tracks only the cached progress changes, which
                        // needs a bound cache service. The progress key is getTrackUri(index).
                        if (isCurrentItem) {
                            audioService.playerType = 2;
                            audioService.setAutoStart(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(
                                        playlist.getTrackUri(index), 0);
                            }
                            needsListUpdate = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(
                                        playlist.getTrackUri(index),
                                        0);
                                needsListUpdate = true;
                            }
                        }
                        // The redraw shows the reset progress on the row.
                        if (needsListUpdate) {
                            RecyclerView.Adapter adapter =
                                    recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached copy, directly when bound and otherwise through a DELETE
                // intent. The DELETED broadcast then shows a toast.
                case DELETE_GROUP_ID:
                    if (playlist != null) {
                        AudioItem deleteVictim =
                                playlist.getItem(index);
                        if (deleteVictim != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(
                                        deleteVictim.uri);
                            } else {
                                Intent deleteIntent = new Intent(
                                        "com.ixlerel.dev14624.app612707.AudioCache.action.DELETE",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra(
                                        "com.ixlerel.dev14624.app612707.extra.FROM_URI",
                                        deleteVictim.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            if (countEvent) {
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Dispatches on the view id of the control buttons. Play starts the current index, or 0 with
     * no playlist. Pause and stop go straight to the service. Prev and next go through the service
     * when it plays this list, and otherwise only move this playlist's cursor and redraw.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int buttonId = view.getId();
            if (buttonId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent serviceIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    serviceIntent.putExtra(
                            "com.ixlerel.dev14624.app612707.extra.TRACK_INDEX",
                            playlist != null
                                    ? playlist.getCurrentIndex()
                                    : 0);
                    serviceIntent.putExtra(
                            "com.ixlerel.dev14624.app612707.extra.PLAYER_TYPE",
                            2);
                    startService(serviceIntent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (buttonId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (buttonId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if (buttonId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(
                            audioService.getPrevAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (buttonId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (buttonId == R.id.indicator_shuffle) {
                // SEQUENTIAL switches to SHUFFLE; any other mode switches back to SEQUENTIAL, each
                // with its own toast.
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (buttonId == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. With no playlist
                // the starting mode counts as OFF, so the first tap selects ONE_TRACK for the
                // service and preferences.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(
                                        R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(
                                        R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Negative indexes are ignored. The playlist is published to the manager before the episode
     * screen opens, and that screen starts with CLEAR_TOP only after the interstitial step calls
     * StartActivityCallback.
     */
    @Override
    public void onEpisodeSelected(int trackIndex) {
        if (trackIndex >= 0) {
            Intent playbackActivity =
                    new Intent(this, Podcast_1582770721_e2d75b5987_Episode.class);
            playbackActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            playbackActivity.putExtra("TRACK_INDEX", trackIndex);
            Podcast_1582770721_e2d75b5987_PlaylistManager.setCurrentPlaylist(playlist);
            AdManager.showInterstitial(this, new StartActivityCallback(this, playbackActivity));
        }
    }

    /**
     * Writes every key onCreate reads. The description scroll offset is read from the live view
     * only while the dialog is showing, and is otherwise left out, so onCreate then uses 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        outState.putString(LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, trackInfoShowing);
        if (trackInfoShowing && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressRequested);
        outState.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The flag is set before the superclass builds the retained object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Loads the banner again into the same container once delayed ad loading is allowed.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * 50 is the code used for the write-settings screen. If access is now granted and a request is
     * pending, it continues to the storage step; if not, the request is dropped. Every result
     * still goes to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    requestStorageThenSetTrack(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Codes 1, 2 and 3 set the stored track as ringtone, notification or alarm when the first
     * result is a grant. An empty result array, which occurs when the prompt is interrupted, sets
     * nothing. The pending pair is cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(
                            permissionTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(
                            permissionTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(
                            permissionTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(
                        requestCode,
                        permissions,
                        grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Ignores every broadcast unless the service plays this list. State changes redraw the rows.
     * Position changes update the seek bar and time label. Errors replace the track title text
     * with the message.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(
                Context context,
                Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.ixlerel.dev14624.app612707.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.ixlerel.dev14624.app612707.extra.STATE");
                    intent.getIntExtra(
                            "com.ixlerel.dev14624.app612707.extra.PLAYER_TYPE",
                            0);
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ixlerel.dev14624.app612707.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position =
                                intent.getIntExtra(
                                        "com.ixlerel.dev14624.app612707.extra.SEEK_POSITION",
                                        0);
                        // The maximum is at least the reported position, so the progress never
                        // runs past the end. For example, a duration of 0 with position 5000 gives
                        // a max of 5000.
                        seekBar.setMax(Math.max(audioService.getDuration(), position));
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView =
                                    (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.formatMillis(position));
                        }
                    }
                } else if ("com.ixlerel.dev14624.app612707.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                } else if ("com.ixlerel.dev14624.app612707.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.ixlerel.dev14624.app612707.broadcast.ERROR".equals(action)) {
                    String message =
                            intent.getStringExtra("com.ixlerel.dev14624.app612707.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setStatusText(message);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(
                Context context,
                Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev14624.app612707.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixlerel.dev14624.app612707.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to cache broadcasts: status changes redraw the rows, deletion of a track in this list
     * shows a toast, a load of either cache file starts a refresh pass and a redraw, and errors
     * with a message show a toast.
     */
    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(
                Context context,
                Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev14624.app612707.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev14624.app612707.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.ixlerel.dev14624.app612707.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri =
                        intent.getStringExtra("com.ixlerel.dev14624.app612707.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    playlist.indexOf(uri);
                }
            } else if ("com.ixlerel.dev14624.app612707.AudioCache.broadcast.DELETED".equals(action)) {
                String uri =
                        intent.getStringExtra("com.ixlerel.dev14624.app612707.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    int index = playlist.indexOf(uri);
                    if (index != -1) {
                        Toast.makeText(
                                Podcast_1582770721_e2d75b5987.this,
                                R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.ixlerel.dev14624.app612707.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName =
                        intent.getStringExtra("com.ixlerel.dev14624.app612707.extra.FILENAME");
                // Only the two files this activity loads count; loads of other files are ignored.
                if (fileName != null
                        && (fileName.equals("audio_cache.dat")
                        || fileName.equals("Podcast_1582770721_e2d75b5987_cache.dat"))) {
                    startCacheRefresh();
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else {
                if ("com.ixlerel.dev14624.app612707.AudioCache.broadcast.CANCELLED".equals(action)) {
                } else if ("com.ixlerel.dev14624.app612707.AudioCache.broadcast.ERROR".equals(action)) {
                    String message =
                            intent.getStringExtra("com.ixlerel.dev14624.app612707.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Toast.makeText(
                                Podcast_1582770721_e2d75b5987.this,
                                message,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * LOADED and EXPANDED both take the manager's current list, reset repeat to OFF, keep the
     * current shuffle mode, sync the service and rebind the adapter. LOADED also saves the list,
     * and EXPANDED also stops the busy indicator. NOT_LOADED starts an expand. For errors, only an
     * expand error or expand cancel stops the indicator.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(
                Context context,
                Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev14624.app612707.Podcast_1582770721_e2d75b5987.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced, so it compares the service's
                // list with the old list. A service with no list also counts as a match.
                boolean thisPlaylist =
                        audioService != null
                                && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isPlayingFrom(
                                playlist));
                Playlist.RepeatMode repeatMode =
                        Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode =
                        currentShuffleMode();
                Playlist loadedPlaylist =
                        Podcast_1582770721_e2d75b5987_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistOnService(playlist);
                    bindAdapter();
                    // After a load the list is written back through the manager. The EXPANDED
                    // branch has no matching save, because the expand intent already asks
                    // the manager to save after expanding.
                    savePlaylist();
                    if (thisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.ixlerel.dev14624.app612707.Podcast_1582770721_e2d75b5987.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.ixlerel.dev14624.app612707.Podcast_1582770721_e2d75b5987.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean thisPlaylist =
                        audioService != null
                                && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isPlayingFrom(
                                playlist));
                Playlist.RepeatMode repeatMode =
                        Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode =
                        currentShuffleMode();
                Playlist loadedPlaylist =
                        Podcast_1582770721_e2d75b5987_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistOnService(playlist);
                    bindAdapter();
                    if (thisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshAnimation();
            } else if ("com.ixlerel.dev14624.app612707.Podcast_1582770721_e2d75b5987.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlerel.dev14624.app612707.Podcast_1582770721_e2d75b5987.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.ixlerel.dev14624.app612707.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Enum.valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant, so the STATUS extra must hold one of the enum's
                    // names.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                        case CANCELLED_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

}

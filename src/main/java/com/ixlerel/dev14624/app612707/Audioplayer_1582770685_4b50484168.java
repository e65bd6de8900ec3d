package com.ixlerel.dev14624.app612707;

import android.Manifest;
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
import android.graphics.PorterDuff;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener for the list adapters: refreshPlaylistAdapter passes this
 * instance three times to AudioListAdapter, and the overridden onItemClick and
 * onCreateItemContextMenu are callbacks those interfaces declare.
 */
public class Audioplayer_1582770685_4b50484168
        extends AndromoActivity
        implements View.OnClickListener,
                   AudioListAdapter.EpisodeSelectListener,
                   AudioListAdapter.ContextMenuListener,
                   PlaylistAdapter.PlaylistUpdateListener,
                   PlaylistAdapter.ContextMenuCreator {

    private static boolean enabled = true;
    /**
     * One checker shared by every instance; isParentReachable asks it whether a parent screen of
     * the "material" kind can be reached, which the base class uses for up navigation.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Lower-cases the type name and appends a suffix, so "Audio" becomes "audio" and the result is
     * "audio_event".
     */
    private static String getAnalyticsEventName() {
        final String eventName = "Audio".toLowerCase();
        return eventName + "_event";
    }

    /**
     * -1 means the app name resource has not been looked up yet; onCreate fills it once through
     * AppUtils.getAppNameId, and the share paths use it for the fallback text.
     */
    int appNameId = -1;
    /**
     * Remembers which sound action (1 ringtone, 2 notification, 3 alarm) is waiting for a
     * permission answer; -1 means none, and every outcome path resets it to -1.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position of the track waiting on the same permission answer;
     * onRequestPermissionsResult reads it because the system callback carries only the request
     * code.
     */
    private int pendingTrackIndex = -1;
    /**
     * Reread from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a quick run of mode changes replaces the text shown rather
     * than queueing one toast per tap.
     */
    private Toast toast = null;
    /**
     * Tint for active controls; applyThemeColors overwrites it from the toolbar theme or the
     * palette swatch before the buttons are tinted.
     */
    private int defaultTint = 0xdfffffff;
    /**
     * Tint for inactive mode indicators, such as shuffle off or repeat off; applyThemeColors
     * derives it from the theme, falling back to defaultTint.
     */
    private int secondaryTint = 0xdfffffff;
    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects; guards
     * unbindService so it runs only for a live binding.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection callback arrives, so a second
     * onStart or playTrack in that gap does not bind again.
     */
    private boolean bindRequested = false;
    /**
     * The four show flags gate the matching context menu entries in both onCreateItemContextMenu
     * and onContextItemSelected, so a hidden entry cannot act even if its id arrives.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed.
     */
    private boolean showShareAction = true;
    /**
     * Flips on each blink tick; the first tick after it starts false hides the current time, the
     * next shows it, giving the paused blink.
     */
    private boolean showTimeOnNextBlink = false;
    /**
     * Created with the constructing thread's looper, so task callbacks that may run elsewhere post
     * their dialog and toast work through it to that thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Rotation of the default display at creation, read in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track to start from the launching intent's "AutoPlayTrack" extra; -1 means none, and it is
     * consumed once, in refreshPlaylistAdapter or onServiceConnected, whichever has both a
     * playlist and a service first.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * The inflated body of dialog 2, kept so onPrepareDialog and onSaveInstanceState can find its
     * text and scroll views.
     */
    private View trackInfoView;
    private Dialog trackInfoDialog;
    /**
     * Vertical scroll of the info dialog; captured in onSaveInstanceState, restored in onCreate
     * and applied in a post from onPrepareDialog, and set to 0 whenever new info is filled.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what dialog 2 displays; they are filled before showDialog(2),
     * saved in the bundle and restored in onCreate so a recreated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched behind progress dialog 3; it is saved as a parcelable, and
     * onCreate treats a restored one as a restart from the background.
     */
    AudioItem pendingTrackItem;
    /**
     * Running fetch task, kept so cancelling dialog 3 or destroying the activity can cancel it;
     * every completion path sets it back to null.
     */
    ProgressTask pendingTrackTask;
    /**
     * Compared by isNewBadHtml: a live stream whose uri equals this value gets empty station info
     * instead of a network fetch. Marked volatile because it is read from task callbacks as well
     * as the main thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays mark the playlist as needing expansion by PlaylistManager; it
     * decides whether onStop saves, onRestart reloads and the refresh action exists.
     */
    private boolean playlistExpandable;
    /**
     * Set false in onCreate; when true, refreshPlaylistAdapter or onServiceConnected starts track
     * 0 if the service is free.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configurationChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar refresh item, found in onCreateOptionsMenu only when needRefreshAction is set;
     * null otherwise, which startRefreshAnimation checks.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the spinner should run but the menu item did not exist yet; onCreateOptionsMenu
     * starts it once the item is found, and the flag survives recreation through the bundle.
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh item stays in the options menu; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Service reference from the binder; kept across onStop and cleared in onDestroy.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioStateReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The list shown by the adapter; it is replaced by PlaylistManager results and by the
     * service's own playlist when that one plays the same tracks.
     */
    private Playlist playlist;
    /**
     * Last text given to setTrackTitle; saved in the bundle and compared with the no_track string
     * to decide whether a title is showing.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    boolean showingTrackInfo;

    /**
     * Background cache reconciliation; onStop cancels a running one.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    private LocalBroadcastManager broadcastManager;
    private AudioCacheStatus cacheStatus;
    private int toolbarColor;

    /**
     * Drives the paused time blink; each tick runs the runnable given in the constructor.
     */
    private BlinkHandler blinkHandler;

    /**
     * The blink runnable reads currentTimeView at tick time, so it does nothing until
     * setCurrentTimeText has found the view.
     */
    public Audioplayer_1582770685_4b50484168() {
        blinkHandler = new BlinkHandler(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    // Uses the flag before flipping it, so visibility alternates INVISIBLE,
                    // VISIBLE, INVISIBLE starting from the false initial value.
                    currentTimeView.setVisibility(showTimeOnNextBlink ? View.VISIBLE : View.INVISIBLE);
                    showTimeOnNextBlink = !showTimeOnNextBlink;
                }
            }
        });
    }

    private static boolean shouldRefreshOnPlay() {
        return true;
    }

    private static boolean isDebugEnabled() {
        return false;
    }

    private static boolean shouldShowNowPlayingText() {
        return true;
    }

    /**
     * Returns false, so every setCacheEnabled call in the service connection passes false.
     */
    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * Turns milliseconds into the seek bar labels through TimeFormatter; refreshPlayerUi and the
     * receivers use it for the current position.
     */
    private static String formatTime(int millis) {
        return TimeFormatter.formatMillis(millis);
    }

    /**
     * Builds the share text for one track: the title, then its album, artist and year in brackets
     * joined by ", " where present, then the track uri if the item has a public URL, all wrapped
     * in the listening_to string. For title "Song", album "A", artist "B" and an empty year the
     * inner text is "Song (A, B)"; with a public URL it becomes "Song (A, B) " plus the uri.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The bracket is opened only when one of the three parts is non-empty, so a track
                // with a title and nothing else keeps its bare title.
                if (hasAlbum || hasArtist || hasYear) {
                    String extra = title + " (";
                    if (hasAlbum) {
                        extra = extra + album;
                        if (hasArtist) {
                            extra = extra + ", " + artist;
                        }
                        if (hasYear) {
                            extra = extra + ", " + year;
                        }
                    } else if (hasArtist) {
                        extra = extra + artist;
                        if (hasYear) {
                            extra = extra + ", " + year;
                        }
                    } else if (hasYear) {
                        extra = extra + year;
                    }
                    title = extra + ")";
                }
                // Appended after the bracket, so for a title of "Song" and a public uri the text
                // reads "Song " plus the uri.
                if (item.hasPublicUrl()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
                description = title;
            } else {
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0)
                    description = item.uri;
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Second step of setting a sound, after write-settings access: stores the pending pair first
     * so the permission callbacks can finish the work, then either sets the sound at once,
     * explains and asks, or asks directly for storage access. The request code doubles as the
     * permission request code, so onRequestPermissionsResult maps 1, 2 and 3 back to the sound
     * type.
     */
    private void checkPermissionAndSetSound(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // From Android 10 on the sound goes through MediaStore, which needs no storage permission,
        // and from Android 13 on that permission is never granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            // Codes 1, 2 and 3 map to ringtone, notification and alarm; any other code sets
            // nothing but still clears the pending pair below.
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The sound was dispatched, so nothing waits on a permission answer any more.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        } else {
            // True after the user declined once without choosing not to be asked again; an
            // explanation dialog comes first and the request is made only from its OK button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                final DialogInterface.OnClickListener dialogClickListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Passes the stored code, so the answer reaches
                                        // onRequestPermissionsResult under the same 1, 2 or 3 the
                                        // context menu chose.
                                        ActivityCompat.requestPermissions(
                                                Audioplayer_1582770685_4b50484168.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    // Cancel, and any other button value, drops the pending action
                                    // so a later result cannot set a sound nobody asked for.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        };

                // A single listener serves both buttons and sorts them by the which value; backing
                // out of the dialog goes to the cancel listener, which also clears the pending
                // pair.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        dialogClickListener,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation is due, so the system prompt is shown directly and its answer
                // arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
    }

    /**
     * Asks PlaylistManager to load the saved playlist JSON, passing a maximum age in milliseconds;
     * callers pass 86,400,000 (1000 × 60 × 60 × 24, one day) or 0 when restoring a shown info
     * dialog. The outcome comes back as a PlaylistManager broadcast handled by
     * PlaylistManagerReceiver while it is registered.
     */
    private void loadPlaylistIfStale(final long maxAgeMillis) {
        final Intent intent = new Intent(
                "com.ixlerel.dev14624.app612707.Audioplayer_1582770685_4b50484168.PlaylistManager.action.LOAD",
                null,
                this,
                Audioplayer_1582770685_4b50484168_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev14624.app612707.PlaylistManager.extra.FILENAME",
                "Audioplayer_1582770685_4b50484168_playlist.json");
        intent.putExtra("com.ixlerel.dev14624.app612707.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Finishes a track-info fetch: clears the pending task and item, then on the handler's thread
     * swaps progress dialog 3 for info dialog 2 filled from the item and the station info. Callers
     * include task callbacks, which is why the dialog work is posted.
     */
    void loadTrackInfo(
            final AudioItem item,
            final StationInfo info) {
        pendingTrackTask = null;
        pendingTrackItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing dialog 3 before showing dialog 2 keeps the progress spinner from
                    // staying over the info dialog.
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    // Each newly shown info dialog starts at its top; onPrepareDialog scrolls to
                    // this value in a post.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields for a live stream. With station info, the title gains the current
     * song after a blank line and the stream section lists status, listeners, peak, maximum and
     * bitrate, one per line; otherwise only the item title is used. Artist, album and year are
     * blanked in both cases, so onPrepareDialog hides those sections.
     */
    private void fillTrackInfo(AudioItem item, StationInfo info) {
        // Compares by reference with StationInfo.empty(), the value the error paths and the
        // lastBadHtml path pass.
        if (info != null && info != StationInfo.empty()) {
            String newline = System.getProperty("line.separator");
            // For a station titled "Radio" whose song title is "Tune", the dialog title is
            // "Radio", an empty line, then "Tune"; an empty song title leaves just "Radio".
            trackInfoTitle = (info.getSongTitle().length() > 0)
                    ? (item.title + newline + newline + info.getSongTitle()) : item.title;
            trackInfoShoutcast =
                    getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                            newline +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                            newline +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) +
                            newline +
                            getString(R.string.metadata_max_listeners, info.maxListeners) +
                            newline +
                            getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Empties the track info fields before another track's info is filled in.
     */
    void clearTrackInfo() {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    /**
     * A newly filled info dialog opens scrolled to its top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Shows the track info fields in the info dialog's views, once the dialog has been built.
     */
    void updateTrackInfoView() {
        if (trackInfoDialog != null) {
            // Calls the dialog preparation directly, so the views pick up changed fields even
            // while the dialog is already showing.
            onPrepareDialog(2, trackInfoDialog);
        }
    }

    /**
     * A row tap plays that track; negative positions, such as RecyclerView.NO_POSITION (-1), are
     * ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0)
            return;

        playTrack(position);
        Audioplayer_1582770685_4b50484168.getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's long-press menu. The group id picks the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the row position, which
     * onContextItemSelected reads back as the playlist index.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Invalid positions get no entries, so the menu stays empty rather than offering actions
        // on a missing track.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The info entry is only offered for a real item, because dialog 3 needs the item
                // to fetch from.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is left out on devices without a phone radio, matching the check
            // setAsSound makes again.
            if (showRingtoneMenu && hasPhoneService())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (showNotificationMenu)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (showAlarmMenu)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (showShareMenu)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1582770685_4b50484168_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Resource array of class names the base class treats as parent screens of this activity.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static checker with the "material" tag; the base class decides what
        // reachable means.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the system write-settings screen opened by
     * requestWriteSettingsAndSetSound. If access is now granted and a sound action is still
     * pending, the flow moves on to the storage permission step; otherwise the pending pair is
     * dropped. Every result still goes to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // Both values must still be set; a cancel in between resets them to -1 and
                    // nothing is replayed.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        checkPermissionAndSetSound(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport buttons. Play, pause and stop always go through the service as start intents;
     * previous and next go to the service only when it plays this playlist, otherwise they just
     * move the list's selection. Shuffle and repeat change the stored mode and show a short toast.
     */
    @Override
    public void onClick(View view) {
        Intent intent;
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The service is handed this playlist before the play intent so the index in
                    // the intent refers to these tracks; a fresh retry count starts with each
                    // explicit play.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist the service is asked for index 0.
                    int playlistPosition = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.ixlerel.dev14624.app612707.extra.TRACK_INDEX", playlistPosition);
                    intent.putExtra("com.ixlerel.dev14624.app612707.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    Audioplayer_1582770685_4b50484168.getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service plays another playlist or none, the local index moves and the
                // list redraws to show the new selection, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as
                // on and switches to SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, so three taps return to the start.
                final Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                switch (repeatMode) {
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Handles the long-press menu. The item id is the playlist position set when the entry was
     * added, and -1 goes to the base class. Groups 1–3 set a sound, 4 shares, 6 shows info, 11–13
     * download or cancel, 14–18 control playback of that track and 19 deletes its cached copy; any
     * other group goes to the base class. Every handled group returns true, even when its checks
     * did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        int itemNumber = item.getItemId();
        if (itemNumber != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (showRingtoneMenu) {
                        // Without write-settings access the user is first sent to the system
                        // screen; onActivityResult then resumes with the storage check under the
                        // same code.
                        if (canWriteSettings()) {
                            checkPermissionAndSetSound(1, itemNumber);
                        } else {
                            requestWriteSettingsAndSetSound(1, itemNumber);
                        }
                    }
                    break;
                case 2:
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetSound(2, itemNumber);
                        } else {
                            requestWriteSettingsAndSetSound(2, itemNumber);
                        }
                    }
                    break;
                case 3:
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetSound(3, itemNumber);
                        } else {
                            requestWriteSettingsAndSetSound(3, itemNumber);
                        }
                    }
                    break;
                case 4:
                    if (showShareMenu) {
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(itemNumber);
                            if (trackItem != null) {
                                // The same text the share toolbar action builds, but for the
                                // long-pressed track rather than the playing one.
                                String trackDesc = describeTrack(trackItem);
                                if (trackDesc.length() == 0)
                                    trackDesc = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackDesc);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        // Starting the chooser only when an intent was built keeps the error
                        // toasts from also opening a share sheet.
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemNumber);
                        if (audioItem != null) {
                            // The item is kept in a field because showDialog(3) leads to
                            // onPrepareDialog, which starts the fetch from pendingTrackItem.
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemNumber);
                        // Only remote files that are not live streams can be downloaded; other
                        // tracks are ignored.
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // Each download and each reload intent gets its own request code.
                            // PendingIntents whose intents differ only in extras are treated as
                            // the same one, and without FLAG_UPDATE_CURRENT the existing one is returned with its
                            // old extras. A shared code would make every download autoplay the
                            // first track that was requested.
                            int onDownloadedIntentReqCode = IdGenerator.nextId();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            // The play intent the cache service fires when the download ends: it
                            // names the track index, the playlist id, the PlaylistManager action
                            // prefix and title, and carries a PendingIntent that reloads this
                            // screen's saved playlist.
                            Intent playIntent = new Intent("com.ixlerel.dev14624.app612707.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.ixlerel.dev14624.app612707.extra.TRACK_INDEX", itemNumber);
                            playIntent.putExtra("com.ixlerel.dev14624.app612707.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                                playIntent.putExtra("com.ixlerel.dev14624.app612707.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            playIntent.putExtra("com.ixlerel.dev14624.app612707.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audioplayer_1582770685_4b50484168_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("com.ixlerel.dev14624.app612707.extra.TITLE", title);
                            Intent loadIntent = Audioplayer_1582770685_4b50484168_PlaylistManager.newLoadIntent(
                                    this,
                                    "Audioplayer_1582770685_4b50484168_playlist.json");
                            playIntent.putExtra("com.ixlerel.dev14624.app612707.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(
                                            this,
                                            IdGenerator.nextId(),
                                            loadIntent,
                                            PendingIntent.FLAG_IMMUTABLE));
                            // FLAG_IMMUTABLE keeps the extras fixed once handed to the cache
                            // service.
                            PendingIntent pendingIntent = PendingIntent.getService(
                                    this,
                                    onDownloadedIntentReqCode,
                                    playIntent, PendingIntent.FLAG_IMMUTABLE);
                            if (pendingIntent != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent starts it with the same uri, autoplay flag and
                                // PendingIntent as extras.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.ixlerel.dev14624.app612707.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.ixlerel.dev14624.app612707.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.ixlerel.dev14624.app612707.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.ixlerel.dev14624.app612707.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                Audioplayer_1582770685_4b50484168.getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemNumber);
                        // Download without autoplay, with the same remote and not-live checks as
                        // group 11.
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            String fileName = audioItem.uri;
                            if (audioCacheService != null) {
                                audioCacheService.download(fileName, false);
                            } else {
                                Intent downloadIntent = new Intent("com.ixlerel.dev14624.app612707.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlerel.dev14624.app612707.extra.FROM_URI", fileName);
                                downloadIntent.putExtra("com.ixlerel.dev14624.app612707.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it the entry does nothing.
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(itemNumber);
                            if (audioItem != null) {
                                String fileName = audioItem.uri;
                                audioCacheService.cancelDownload(fileName);
                            }
                        }
                    }
                    break;
                // Both groups play the long-pressed track through playTrack.
                case 14:
                case 15:
                    playTrack(itemNumber);
                    Audioplayer_1582770685_4b50484168.getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    if (audioService != null && playlist != null) {
                        // Pause acts only when the service plays this playlist and the pressed row
                        // is its current track, so pausing another row cannot stop unrelated
                        // playback.
                        if (playlist.isPlayingFrom(audioService.getPlaylist()) && playlist.isCurrent(itemNumber)) {
                            audioService.retryCount = 0;
                            audioService.setCacheEnabled(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isPlayingFrom(audioService.getPlaylist()) && playlist.isCurrent(itemNumber)) {
                            audioService.retryCount = 0;
                            audioService.setCacheEnabled(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                // Restart from the beginning: for the current track the service seeks to 0 and the
                // stored cache progress is cleared; for any other track only the stored progress
                // is cleared, which needs the cache service. The list redraws only if something
                // changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean refreshNeeded = false;
                        if (playlist.isPlayingFrom(audioService.getPlaylist()) && playlist.isCurrent(itemNumber)) {
                            audioService.retryCount = 0;
                            audioService.setCacheEnabled(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getTrackUri(itemNumber), 0);
                            refreshNeeded = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getTrackUri(itemNumber), 0);
                                refreshNeeded = true;
                            }
                        }
                        if (refreshNeeded) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:
                    // Deletes the cached copy directly through a bound cache service, or with a
                    // DELETE intent that starts it.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemNumber);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.ixlerel.dev14624.app612707.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.ixlerel.dev14624.app612707.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the screen: inflates the music controls, wires buttons and the list, restores saved
     * state, then obtains a playlist either directly from resources or through PlaylistManager.
     * The receivers and service binding are set up later in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1582770685_4b50484168_activity_title);
        // The stub is replaced by the controls layout; NO_ID lets the inflated root keep its own
        // id. If inflation gives nothing, the stub is hidden.
        ViewStub musicControlsView = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsView != null) {
            musicControlsView.setLayoutResource(R.layout.music_controls);
            musicControlsView.setInflatedId(View.NO_ID);
            View inflatedMusicControls = musicControlsView.inflate();
            if (inflatedMusicControls == null) {
                musicControlsView.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up once here and reused; updatePlayPauseButtons repeats the lookup if
        // they are still null.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip remeasuring itself when the adapter's data changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1)
            appNameId = AppUtils.getAppNameId(this);
        boolean restartingFromBackground = false;
        // A saved bundle means recreation. A shown info dialog or a fetch still pending marks a
        // return from the background, which makes the playlist load below use a maximum age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            restartingFromBackground = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingTrackItem != null)
                restartingFromBackground = true;
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // Restores the title text the player showed before recreation, before any service
            // state arrives.
            if (statusText != null)
                setTrackTitle(statusText);
            refreshSpinning = savedInstanceState.getBoolean(KEY_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Track to start automatically once both the playlist and the service are ready; -1
            // when absent.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // If PlaylistManager is already loading, for example after a rotation, no second request
        // is made, and the spinner resumes if expansion is running. On a fresh start a stored
        // LOADING or EXPANDING status may be left from work that ended with its process, so the
        // flags are worked out again and the request is made.
        if (savedInstanceState == null || !Audioplayer_1582770685_4b50484168_PlaylistManager.isLoadingOrExpanding(this)) {
            // Decided from the track type and file arrays; when true, tracks come from
            // PlaylistManager and the toolbar gets a refresh action.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audioplayer_1582770685_4b50484168_track_types,
                    R.array.Audioplayer_1582770685_4b50484168_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day is 1000 × 60 × 60 × 24 = 86,400,000 ms; restoring an info dialog or a
                // pending fetch passes 0 instead.
                final long maxAgeMillis = (!showingTrackInfo && !restartingFromBackground) ?
                        1000 * 60 * 60 * 24 : 0;
                loadPlaylistIfStale(maxAgeMillis);
            } else {
                // A fixed playlist is built straight from the resource arrays with the stored
                // shuffle and repeat modes and this class as owner, then attached to the list at
                // once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audioplayer_1582770685_4b50484168/playlist_1";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audioplayer_1582770685_4b50484168_track_files,
                        R.array.Audioplayer_1582770685_4b50484168_track_titles,
                        R.array.Audioplayer_1582770685_4b50484168_track_descriptions,
                        R.array.Audioplayer_1582770685_4b50484168_track_types);
                resourceExpander.loadType = Playlist.LoadType.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleModeOrDefault();
                resourceExpander.repeatMode = getRepeatModeOrDefault();
                resourceExpander.ownerClass = this.getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audioplayer_1582770685_4b50484168_track_types,
                        R.array.Audioplayer_1582770685_4b50484168_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The manager is still working from before recreation; the spinner resumes for an
            // expansion, and the flags came from the bundle.
            if (Audioplayer_1582770685_4b50484168_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final LinearLayout bannerContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, bannerContainer);
        // Records the display rotation at creation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // -1 makes the tints come from the toolbar theme
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs. Dialog 2 shows track info and keeps its inflated view for
     * onPrepareDialog; dialog 3 is the spinner shown while info is fetched. Other ids go to the
     * base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder dialogBuilder =
                        new android.support.v7.app.AlertDialog.Builder(this)
                                .setCancelable(true)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // OK and cancel both clear the flag, so
                                        // onSaveInstanceState no longer records the dialog as
                                        // showing and a recreation does not reopen it.
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                });
                dialog = dialogBuilder.create();
                trackInfoDialog = dialog;
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner stops the fetch and removes the dialog, so the
                        // next showDialog(3) builds a fresh one and starts a new fetch.
                        if (pendingTrackTask != null) {
                            pendingTrackTask.cancel(true);
                            pendingTrackTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu, pins or removes share, and keeps the refresh item only for
     * expandable playlists. If a spinner was requested before the menu existed, it starts now that
     * the item can be found.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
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
        // Assigning refreshMenuItem here is what lets startRefreshAnimation and
        // stopRefreshAnimation reach the toolbar item; removing it leaves them with null.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout bannerContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, bannerContainer);
    }

    @Override
    public void onDestroy() {
        // Cancelling stops a fetch whose callbacks would otherwise post dialog work for this
        // instance. On recreation the item comes back from the bundle written in
        // onSaveInstanceState.
        if (pendingTrackTask != null) {
            pendingTrackTask.cancel(true);
            pendingTrackTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu. Share builds text from the service when it is prepared, or else from the
     * playlist's current item; refresh re-expands the playlist; stop stops the service. Shuffle
     * choices, repeat choices without a playlist, and unknown ids leave the flag false, so the
     * base class also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode newRepeatMode = null;
        boolean modeItemSelected = true;
        switch (item.getItemId()) {
            case R.id.share: {
                String trackDesc = "";
                // The service's now-playing text is used unless it is empty or the no_track
                // placeholder; a public URL of the current item is appended after a space.
                if (audioService != null && audioService.isPrepared()) {
                    String playingTitle = audioService.getNowPlayingText();
                    if (playingTitle != null && playingTitle.length() > 0 && !playingTitle.equals(getString(R.string.no_track))) {
                        trackDesc = getString(R.string.listening_to, playingTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasPublicUrl()) {
                        if (trackDesc.length() > 0)
                            trackDesc += " ";
                        trackDesc += currentItem.uri;
                    }
                } else {
                    if (playlist != null) {
                        int current = playlist.getCurrentIndex();
                        // Index -1 means no current track, so the text falls back to the app name
                        // below.
                        if (current != -1) {
                            AudioItem trackItem = playlist.getCurrentItem();
                            trackDesc = describeTrack(trackItem);
                        }
                    }
                }
                if (trackDesc.length() == 0)
                    trackDesc = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackDesc);
                startActivity(intent);
                break;
            }
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh: {
                // The scroll position is saved before the list is replaced by the expanded
                // playlist.
                saveListScroll();
                expandPlaylist();
                Audioplayer_1582770685_4b50484168.getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                modeItemSelected = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                modeItemSelected = false;
                break;
            case R.id.repeat_mode_off:
                newRepeatMode = Playlist.RepeatMode.OFF;
                // Repeat modes change only with a playlist; without one the item falls through to
                // the base class.
                if (playlist != null) {
                    setRepeatMode(newRepeatMode, null);
                    modeItemSelected = true;
                } else {
                    modeItemSelected = false;
                }
                break;
            case R.id.repeat_mode_single:
                newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                if (playlist != null) {
                    setRepeatMode(newRepeatMode, null);
                    modeItemSelected = true;
                } else {
                    modeItemSelected = false;
                }
                break;
            case R.id.repeat_mode_all:
                newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                if (playlist != null) {
                    setRepeatMode(newRepeatMode, null);
                    modeItemSelected = true;
                } else {
                    modeItemSelected = false;
                }
                break;
            default:
                modeItemSelected = false;
                break;
        }
        return modeItemSelected || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the first visible row, playback state and current track before the screen can be
     * stopped or destroyed.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListScroll();
        configurationChanging = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields or, for dialog 3, starts the fetch for
     * pendingTrackItem. In dialog 2 each of artist, album, year, stream info and description shows
     * its heading, divider and text only when the field is non-empty, and the title falls back to
     * track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistTextView != null)
                            artistTextView.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumTextView != null)
                            albumTextView.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearTextView != null)
                            yearTextView.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastTextView != null)
                            shoutcastTextView.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling now would clamp to the old content height. Only the
                            // description branch restores it, being the long section.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionTextView != null)
                            descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                // Copied into a final local so the listeners keep referring to this item even if
                // the field is cleared or replaced.
                final AudioItem pendingItem = pendingTrackItem;
                if (pendingItem != null) {
                    // Live streams get station info unless their uri matches lastBadHtml, in which
                    // case the dialog opens with the item's own title and no stream section.
                    if (pendingItem.type.isLiveStream()) {
                        if (isNewBadHtml(pendingItem.uri)) {
                            pendingTrackItem = pendingItem;
                            ProgressTask.ProgressListener listener = new ProgressTask.ProgressListener() {
                                @Override
                                public void onError(Object error) {
                                    pendingTrackTask = null;
                                    new TrackInfoLoadCallback(Audioplayer_1582770685_4b50484168.this, pendingItem)
                                            .onError(pendingItem.uri, -1);
                                    loadTrackInfo(pendingItem, StationInfo.empty());
                                }

                                @Override
                                public void onProgressUpdate(Object update) {}

                                @Override
                                public void onResult(Object result) {
                                    pendingTrackTask = null;
                                    // A null result is treated as empty station info, so the
                                    // dialog always opens for a stream.
                                    final StationInfo info = (result != null) ? (StationInfo) result : StationInfo.empty();
                                    loadTrackInfo(pendingItem, info);
                                }
                            };
                            StationInfoTask stationInfoTask = new StationInfoTask(listener);
                            pendingTrackTask = stationInfoTask;
                            stationInfoTask.execute(new String[]{pendingItem.uri});
                        } else {
                            loadTrackInfo(pendingItem, StationInfo.empty());
                        }
                    } else {
                        // Files get media metadata: bundled assets through AssetTrackInfoTask,
                        // other uris through HtmlLoadTask.
                        pendingTrackItem = pendingItem;
                        ProgressTask.ProgressListener listener = new ProgressTask.ProgressListener() {
                            @Override
                            public void onError(Object error) {
                                pendingTrackTask = null;
                                pendingTrackItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new TrackInfoErrorRunnable(Audioplayer_1582770685_4b50484168.this));
                                }
                            }

                            @Override
                            public void onProgressUpdate(Object update) {}

                            @Override
                            public void onResult(Object result) {
                                boolean recreate = false;
                                // A metadata result fills title, album, artist and year; an
                                // Exception result keeps only the item title. Any other non-null
                                // type changes no fields and leaves the spinner up.
                                if (result != null) {
                                    pendingTrackTask = null;
                                    if (result instanceof AndroidMediaInfo) {
                                        AndroidMediaInfo rawInfo = (AndroidMediaInfo)result;
                                        AssetAndroidMediaInfo derivedInfo = AssetAndroidMediaInfo.from(rawInfo);
                                        trackInfoTitle = derivedInfo.getTitle();
                                        trackInfoAlbum = derivedInfo.getAlbum();
                                        trackInfoArtist = derivedInfo.getArtist();
                                        trackInfoYear = derivedInfo.getYear();
                                        trackInfoShoutcast = "";
                                        recreate = true;
                                    } else if (result instanceof Exception) {
                                        trackInfoTitle = pendingItem.title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        recreate = true;
                                    }
                                } else {
                                    pendingTrackTask = null;
                                    pendingTrackItem = null;
                                    if (mainHandler != null) {
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(3);
                                                Toast.makeText(Audioplayer_1582770685_4b50484168.this, R.string.metadata_no_available, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                                // Both filled cases open the info dialog on the handler's thread,
                                // with the description taken from the item and the scroll reset to
                                // the top.
                                if (recreate) {
                                    pendingTrackItem = null;
                                    trackInfoDescription = pendingItem.description;
                                    trackInfoScrollY = 0;
                                    if (mainHandler != null) {
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(3);
                                                showingTrackInfo = true;
                                                showDialog(2);
                                                isNewBadHtml(pendingItem.uri);
                                            }
                                        });
                                    }
                                }
                            }
                        };
                        // Assets are opened by file descriptor, with the playlist folder prefixed
                        // when set; for folder "music" and file "a.mp3" the asset path is
                        // "music/a.mp3".
                        if (pendingItem.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                            pendingTrackTask = assetTask;
                            try {
                                String fileName = pendingItem.uri;
                                // A dialog restored after a rotation may come before the playlist.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                    fileName = folder + "/" + fileName;
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTrackTask = null;
                                pendingTrackItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Audioplayer_1582770685_4b50484168.this, R.string.metadata_no_available, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            HtmlLoadTask htmlTask = new HtmlLoadTask(listener);
                            pendingTrackTask = htmlTask;
                            htmlTask.execute(new String[]{pendingItem.uri});
                        }
                    }
                } else {
                    // With no pending item, for example after a cancel, the spinner is removed in
                    // a post instead of during its own preparation.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens; SHUFFLE or any other non-sequential mode checks shuffle_mode_on.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
                int shuffleModeMenuItemId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleModeMenuItemId = R.id.shuffle_mode_off;
                } else {
                    shuffleModeMenuItemId = R.id.shuffle_mode_on;
                }
                MenuItem subMenuItem = subMenu.findItem(shuffleModeMenuItemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                int repeatModeMenuItemId;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeMenuItemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        repeatModeMenuItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subMenuItem = subMenu.findItem(repeatModeMenuItemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Answers the storage prompt for codes 1–3 by setting the sound for the stored track when the
     * first result is granted; other codes go to the base class. The pending pair is cleared after
     * every answer, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Back from a stopped state with an expandable playlist: a playlist at status EXPANDED is
     * expanded again, a SAVED one is reloaded with a one-day maximum age (86,400,000 ms); other
     * statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audioplayer_1582770685_4b50484168_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    @SuppressWarnings("deprecation")
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // mark.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the info dialog state, refresh flags and title text so onCreate can rebuild them. The
     * scroll position is read live only while dialog 2 shows; otherwise no scroll is saved and
     * onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollViewObj = trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewObj != null) {
                trackInfoScrollY = scrollViewObj.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS, refreshSpinning);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds to AudioService unless a binding exists or was requested, and registers the playback,
     * ringtone and playlist receivers with the local broadcast manager. Each receiver is
     * registered only while its field is null, and onStop unregisters and nulls them, so repeated
     * starts do not double-register.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        Intent intent;
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            intent = new Intent(
                    "com.ixlerel.dev14624.app612707.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            // Binding uses the START action and player type 0; BIND_AUTO_CREATE creates the
            // service if it is not running.
            intent.putExtra("com.ixlerel.dev14624.app612707.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioStateReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev14624.app612707.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlerel.dev14624.app612707.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlerel.dev14624.app612707.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlerel.dev14624.app612707.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlerel.dev14624.app612707.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioStateReceiver = new AudioServiceReceiver();
            if (audioStateReceiver != null) {
                broadcastManager.registerReceiver(audioStateReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev14624.app612707.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlerel.dev14624.app612707.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev14624.app612707.Audioplayer_1582770685_4b50484168.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlerel.dev14624.app612707.Audioplayer_1582770685_4b50484168.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlerel.dev14624.app612707.Audioplayer_1582770685_4b50484168.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlerel.dev14624.app612707.Audioplayer_1582770685_4b50484168.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlerel.dev14624.app612707.Audioplayer_1582770685_4b50484168.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Syncs the controls with the service reference already held; the connection callback
        // refreshes again once the binding completes.
        refreshPlayerUi();
    }

    /**
     * Applies the palette result: a real dark muted colour (not -1) paints the controls
     * background, then the tints and mode icons are redone with the swatch's toolbar colour.
     */
    @Override
    protected void onToolbarSwatchReady(int darkMutedColor, int swatchToolbarTheme) {
        if (darkMutedColor != -1) {
            toolbarColor = darkMutedColor;
            LinearLayout musicControlsArea = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsArea != null) {
                musicControlsArea.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchToolbarTheme);
        updateModeIndicators();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves an expandable playlist unless PlaylistManager is already saving or expanding, then
     * cancels cache sync, unbinds the service, unregisters the three receivers and drops cached
     * views. After this no playback or playlist broadcasts reach the screen until onStart.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && playlist != null && !Audioplayer_1582770685_4b50484168_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            // Clearing both flags lets the next onStart bind again.
            bindRequested = false;
        }
        if (audioStateReceiver != null) {
            broadcastManager.unregisterReceiver(audioStateReceiver);
            audioStateReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping these makes setTrackTitle look the view up again and stops progressUpdater,
        // which returns early while seekBar is null.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item exists and is not a live stream, and that a ringtone is only set with a phone
     * radio. It then starts SetRingtoneService with the item, the playlist folder and the
     * RingtoneManager type; each failed check shows its own toast.
     */
    private void setAsSound(final int trackIndex, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String typeName = getSoundTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    } else {
                        if (hasPhoneService() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ixlerel.dev14624.app612707.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.ixlerel.dev14624.app612707.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ixlerel.dev14624.app612707.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getSoundTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Picks the active tint, from the given swatch colour or, for -1, from the toolbar theme's
     * primary colour, derives the secondary tint from the same theme, and applies them to every
     * transport control and time label. Shuffle and repeat get the secondary tint here;
     * updateModeIndicators then sets their real state.
     */
    private void applyThemeColors(int toolbarTheme) {
        if (toolbarTheme == -1) {
            int themeResId = AppBarResolver.getAttrResourceId(this, R.attr.toolbar_theme);
            // A missing theme attribute returns 0, and the previous defaultTint is kept.
            if (themeResId != 0) {
                toolbarTheme = AppBarResolver.getPrimaryColor(AppBarResolver.obtainTheme(this, themeResId));
                defaultTint = toolbarTheme;
            }
        } else {
            defaultTint = toolbarTheme;
        }
        secondaryTint = defaultTint;
        int themeResId = AppBarResolver.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryTint = AppBarResolver.getSecondaryColor(AppBarResolver.obtainTheme(this, themeResId), defaultTint);
        }
        ImageView playButtonObj = (ImageView)findViewById(R.id.play);
        if (playButtonObj != null)
            playButtonObj.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        ImageView pauseButtonObj = (ImageView)findViewById(R.id.pause);
        if (pauseButtonObj != null)
            pauseButtonObj.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        TextView titleTextObj = (TextView)findViewById(R.id.track_title);
        if (titleTextObj != null)
            titleTextObj.setTextColor(defaultTint);
        TextView currentTimeTextObj = (TextView)findViewById(R.id.time_current);
        if (currentTimeTextObj != null)
            currentTimeTextObj.setTextColor(defaultTint);
        ImageView prevButtonObj = (ImageView)findViewById(R.id.prev);
        if (prevButtonObj != null)
            prevButtonObj.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        ImageView nextButtonObj = (ImageView)findViewById(R.id.next);
        if (nextButtonObj != null)
            nextButtonObj.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        ImageView shuffleButtonObj = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleButtonObj != null)
            shuffleButtonObj.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        ImageView repeatButtonObj = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButtonObj != null)
            repeatButtonObj.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        TextView totalTimeTextObj = (TextView)findViewById(R.id.time_total);
        if (totalTimeTextObj != null)
            totalTimeTextObj.setTextColor(defaultTint);
    }

    /**
     * Supplies the layout the base class inflates as the content view.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Before Android 6.0 write-settings access is granted at install time, so it counts as
     * granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Only a reported PHONE_TYPE_NONE counts as no phone; a missing TelephonyManager is treated as
     * having one.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean result = true;
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
                result = false;
        }
        return result;
    }

    /**
     * Names the sound type for error toasts; any type besides ringtone, notification and alarm
     * throws IllegalArgumentException, and setAsSound only ever passes those three.
     */
    private String getSoundTypeName(final int ringtoneType) {
        int stringResId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(stringResId);
    }

    /**
     * Expands the refresh item's action view as the spinner. When the item does not exist yet,
     * refreshSpinning is set so onCreateOptionsMenu starts the spinner later; when it does exist,
     * the flag is cleared.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        refreshSpinning = (refreshMenuItem == null);
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshSpinning = false;
    }

    /**
     * Syncs seek bar, times, title and play/pause buttons with the service. Controls are live only
     * while the service plays this playlist: then the bar's maximum is the track duration, -1
     * positions or durations show "0:00", and a progress tick is scheduled while playing.
     * Otherwise everything is reset to "no track" and the list redraws.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is only replaced when no view is known yet or the screen still
                    // shows no title or the no_track text, so a newer text from a broadcast is not
                    // overwritten.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String currentTime;
                    int progressPosition = audioService.getCurrentPosition();
                    if (progressPosition != -1) {
                        seekBar.setProgress(progressPosition);
                        currentTime = TimeFormatter.formatMillis(progressPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.formatMillis(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Only user drags seek, and only when the service plays this playlist;
                        // programmatic setProgress calls also trigger this listener and must not
                        // seek.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Attaches the playlist to the list, creating the adapter the first time and swapping its
     * playlist afterwards, then restores the scroll. With a service, a pending autoplay index, or
     * else autoPlayPending with index 0, plays only if the service is stopped or paused on another
     * playlist; either way the request is consumed.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audioplayer_1582770685_4b50484168));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            // For example, with autoPlayTrackIndex 2 and the service stopped, track 2 plays; if
            // the service is playing, nothing plays, but the index still becomes -1.
            if (autoPlayTrackIndex >= 0) {
                final boolean playingThisPlaylist = playlist.isPlayingFrom(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                final boolean playingThisPlaylist = playlist.isPlayingFrom(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }
            } else {
                // With no autoplay request, autoPlayPending is left as it is.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * The three text setters find their view lazily and silently skip when the layout has none.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // The text is stored even when no view exists, so onSaveInstanceState and the receivers
        // see what should be shown.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Zeroes the bar and current time while leaving the total time label as it was.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Saves the current playlist to JSON through PlaylistManager. The playlist travels through the
     * manager's static setter rather than the intent, so it is set before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.ixlerel.dev14624.app612707.Audioplayer_1582770685_4b50484168.PlaylistManager.action.SAVE",
                null,
                this,
                Audioplayer_1582770685_4b50484168_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev14624.app612707.PlaylistManager.extra.FILENAME",
                "Audioplayer_1582770685_4b50484168_playlist.json");
        Audioplayer_1582770685_4b50484168_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks PlaylistManager to rebuild the playlist from the resource arrays and save it
     * afterwards. It is seeded with a playlist that carries this screen's id, stored modes and
     * owner class; the result comes back as PLAYLIST_EXPANDED and stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.ixlerel.dev14624.app612707.Audioplayer_1582770685_4b50484168.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audioplayer_1582770685_4b50484168_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audioplayer_1582770685_4b50484168/playlist_1";
        expander.loadType = Playlist.LoadType.AUTOMATIC;
        expander.shuffleMode = getShuffleModeOrDefault();
        expander.repeatMode = getRepeatModeOrDefault();
        expander.ownerClass = this.getClass().getName();
        Audioplayer_1582770685_4b50484168_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ixlerel.dev14624.app612707.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1582770685_4b50484168_track_files);
        intent.putExtra("com.ixlerel.dev14624.app612707.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1582770685_4b50484168_track_titles);
        intent.putExtra("com.ixlerel.dev14624.app612707.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1582770685_4b50484168_track_descriptions);
        intent.putExtra("com.ixlerel.dev14624.app612707.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1582770685_4b50484168_track_types);
        intent.putExtra("com.ixlerel.dev14624.app612707.PlaylistManager.extra.FILENAME",
                "Audioplayer_1582770685_4b50484168_playlist.json");
        intent.putExtra("com.ixlerel.dev14624.app612707.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Makes the index current, then, if the adapter has that track and a service reference exists,
     * hands the service this playlist and starts playing that index. Without a binding the same
     * intent is used to bind; with one, the controls refresh at once.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter trackAdapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem track = trackAdapter != null ?
                (AudioItem) trackAdapter.getItem(trackIndex)
                : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setCacheEnabled(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlerel.dev14624.app612707.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Forces the next setTrackTitle to look the title view up again.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Moves a replaced playlist into the service while keeping its place. When the service's
     * playlist differs in content, the current index comes from the service's own index if that
     * slot still holds its current item, else from searching the new playlist by item and then by
     * uri. If the service does not play from the new playlist, it is left unchanged. The service's
     * playback state is copied into the new playlist before it is handed over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.syncState();
                if (!audioServicePlaylist.contentEquals(playlist)) {
                    if (!audioServicePlaylist.isPlayingFrom(newPlaylist)) {
                        return;
                    }
                    int playlistIndex = audioServicePlaylist.getCurrentIndex();
                    // For example, the service says index 3, but slot 3 now holds another track
                    // after a refresh; its current item is found at 5 in the new playlist, so 5
                    // becomes current. If neither search finds it, -1 is invalid and the index
                    // stays as it was.
                    if (playlistIndex == -1 ||
                            !AudioItem.isSame(audioServicePlaylist.getItem(playlistIndex), audioService.getCurrentItem())) {
                        AudioItem serviceCurrentItem = audioService.getCurrentItem();
                        if (serviceCurrentItem != null) {
                            playlistIndex = newPlaylist.indexOf(serviceCurrentItem);
                            if (playlistIndex == -1)
                                playlistIndex = newPlaylist.indexOf(serviceCurrentItem.uri);
                        } else {
                            playlistIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(playlistIndex))
                        newPlaylist.setCurrentIndex(playlistIndex);
                }
                // Copied even when contents match, so list rows can show the service's state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * True only when a service reference and a playlist exist and the playlist is the one the
     * service plays from; most controls and receivers check this before reacting.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isPlayingFrom(audioService.getPlaylist()));
    }

    /**
     * Asks the cache service for the on-disk path of a cached name and checks the file exists;
     * without a bound cache service or with an empty name it is false.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * OK and Cancel share one click listener, which sorts them by the which value; backing out of
     * the dialog goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * First step of setting a sound when write-settings access is missing: stores the pending pair
     * and asks for confirmation. OK opens the system write-settings screen for this package under
     * request code 50, whose result returns to onActivityResult; Cancel or dismissal drops the
     * pending pair.
     */
    private void requestWriteSettingsAndSetSound(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        final DialogInterface.OnClickListener onClickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlerel.dev14624.app612707"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
        showConfirmDialog(getString(R.string.write_settings_permission_request), onClickListener, cancelListener);
    }

    /**
     * Shows pause while playback is in progress on this playlist and play otherwise, so exactly
     * one of the two is visible when both buttons exist.
     */
    private void updatePlayPauseButtons(boolean playbackInProgress) {
        boolean audioServicePlaying = (playbackInProgress && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (audioServicePlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (audioServicePlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void startTimeBlink() {
        if (blinkHandler != null)
            blinkHandler.start();
    }

    /**
     * Visibility is restored only if the time view has been found; otherwise the blink handler
     * keeps running.
     */
    private void stopTimeBlink() {
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri is never new.
     */
    private boolean isNewBadHtml(String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleModeOrDefault());
        updateRepeatIndicator(getRepeatModeOrDefault());
    }

    /**
     * Returns the stored repeat mode. getSavedRepeatMode supplies OFF when nothing is stored, so
     * the playlist and service fallbacks apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatModeOrDefault() {
        Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
        Playlist.RepeatMode returnedRepeatMode;
        if (savedRepeatMode == null) {
            if (playlist != null) {
                returnedRepeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    returnedRepeatMode = audioService.getRepeatMode();
                } else {
                    returnedRepeatMode = Playlist.RepeatMode.OFF;
                }
            }
        } else {
            returnedRepeatMode = savedRepeatMode;
        }
        return returnedRepeatMode;
    }

    /**
     * The same precedence for shuffle: stored value, defaulting to SEQUENTIAL, then playlist, then
     * service.
     */
    private Playlist.ShuffleMode getShuffleModeOrDefault() {
        Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
        Playlist.ShuffleMode returnedShuffleMode;
        if (savedShuffleMode == null) {
            if (playlist != null) {
                returnedShuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    returnedShuffleMode = audioService.getShuffleMode();
                } else {
                    returnedShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        } else {
            returnedShuffleMode = savedShuffleMode;
        }
        return returnedShuffleMode;
    }

    /**
     * One named preferences file holds the shuffle and repeat modes, so they carry across
     * launches.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlerel.dev14624.app612707.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a shuffle mode to both playlists and stores it. The service's playlist is reshuffled
     * only when it does not share its order with this one, so one shuffle is not applied twice;
     * without a local playlist it is always reshuffled. commit writes the preference synchronously
     * before the toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String feedback) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !audioServicePlaylist.sharesOrderWith(playlist) : true)) {
                audioServicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (feedback != null && feedback.length() > 0)
            showToast(feedback);
    }

    /**
     * Sequential mode draws the shuffle icon in the secondary tint and shuffle mode in the active
     * tint; the SHUFFLE case keeps the current drawable and changes only its tint.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the repeat mode to the service and the playlist, redraws the indicator, and stores
     * the mode name synchronously.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, final String feedback) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (feedback != null && feedback.length() > 0)
            showToast(feedback);
    }

    /**
     * OFF shows the repeat icon in the secondary tint, ONE_TRACK the single-repeat icon and
     * ALL_TRACKS the repeat icon in the active tint.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(AppBarResolver.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads the stored shuffle name, defaulting to SEQUENTIAL; a stored name that matches no
     * constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Reads the stored repeat name, defaulting to OFF, with the same valueOf behaviour for unknown
     * names.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible, which the layout manager
     * reports as -1) in this activity's own preferences, along with the playlist's playback state
     * and current index.
     */
    private void saveListScroll() {
        if (layoutManager != null) {
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == -1) {
                firstIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the stored row, or to the top when none was stored.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int logicalListIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(logicalListIndex);
        }
    }

    /**
     * Updates bar and time once a second and reposts itself while the service is playing, so the
     * loop ends when playback stops. A -1 position is passed to the bar unchanged and shows
     * "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                // After onStop nulls seekBar the tick does nothing and is not reposted.
                if (seekBar != null) {
                    final int trackTime = audioService.getCurrentPosition();
                    if (trackTime != -1) {
                        seekBar.setProgress(trackTime);
                        setCurrentTimeText(formatTime(trackTime));
                    } else {
                        seekBar.setProgress(trackTime);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                isDebugEnabled();
            }
        }
    };

    /**
     * KEY_PLAYLIST_MODE and KEY_REPEAT_MODE name shared-preference entries; the other keys name
     * values in the saved instance bundle.
     */
    private static final String KEY_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";

    /**
     * Turns AudioService broadcasts into UI changes. Every broadcast is ignored unless the service
     * plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;
            if ("com.ixlerel.dev14624.app612707.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlerel.dev14624.app612707.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev14624.app612707.extra.PLAYER_TYPE", 0);
                // A missing or unknown state name makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new track's title, switches to the pause button ahead of
                    // playback, and zeroes the position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // A stopped player clears the title unless it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        shouldRefreshOnPlay();
                        // Playing runs a full refresh, which also sets the bar's maximum and
                        // starts progressUpdater.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused shows play and blinks the current time until another state arrives.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Redrawn after every state change so rows can reflect it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.ixlerel.dev14624.app612707.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlerel.dev14624.app612707.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                    return;
                }
                isDebugEnabled();
            } else if ("com.ixlerel.dev14624.app612707.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                shouldShowNowPlayingText();
                String newStatus = intent.getStringExtra("com.ixlerel.dev14624.app612707.extra.NOW_PLAYING_TEXT");
                // A non-empty text is blanked while the service is stopped and a title is still
                // showing, matching the Stopped case; empty or missing text shows no_track.
                if (newStatus != null && newStatus.length() != 0) {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                        newStatus = "";
                } else {
                    newStatus = getString(R.string.no_track);
                }
                setTrackTitle(newStatus);
            } else if ("com.ixlerel.dev14624.app612707.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlerel.dev14624.app612707.broadcast.ERROR".equals(action)) {
                // Errors replace the title text; a broadcast without a message changes nothing.
                String errorMessage = intent.getStringExtra("com.ixlerel.dev14624.app612707.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev14624.app612707.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixlerel.dev14624.app612707.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies PlaylistManager results. LOADED and EXPANDED replace the playlist, keep the stored
     * shuffle and repeat modes, sync and re-point the service, and refresh the list; LOADED also
     * saves and refreshes the controls. NOT_LOADED triggers an expansion, and an ERROR of status
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean serviceOnThisPlaylist = false;
            if ("com.ixlerel.dev14624.app612707.Audioplayer_1582770685_4b50484168.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null) {
                    // Measured against the old playlist before it is replaced, so the service is
                    // re-pointed only if it had no playlist or was playing the one being replaced.
                    serviceOnThisPlaylist = (audioService.getPlaylist() == null)
                            || audioService.getPlaylist().isPlayingFrom(playlist);
                }
                final Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                final Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
                Playlist newPlaylist = Audioplayer_1582770685_4b50484168_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The stored modes are reapplied because the manager's playlist carries the
                    // modes it was built with.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // LOADED saves the adopted playlist again; the EXPANDED branch does not, since
                    // the expand request asked the manager to save afterwards.
                    savePlaylist();
                    if (serviceOnThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    shouldRefreshOnPlay();
                    refreshPlayerUi();
                    isDebugEnabled();
                    // Resumes the blink if the replaced playlist is still paused in the service.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                    isCacheEnabled();
                }
            } else if ("com.ixlerel.dev14624.app612707.Audioplayer_1582770685_4b50484168.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.ixlerel.dev14624.app612707.Audioplayer_1582770685_4b50484168.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null) {
                    serviceOnThisPlaylist = (audioService.getPlaylist() == null)
                            || audioService.getPlaylist().isPlayingFrom(playlist);
                }
                final Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                final Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
                Playlist newPlaylist = Audioplayer_1582770685_4b50484168_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    if (serviceOnThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    isCacheEnabled();
                }
                // The spinner stops even when no playlist was delivered.
                stopRefreshAnimation();
            } else if ("com.ixlerel.dev14624.app612707.Audioplayer_1582770685_4b50484168.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlerel.dev14624.app612707.Audioplayer_1582770685_4b50484168.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.ixlerel.dev14624.app612707.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // An unknown status name makes valueOf throw.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache records with the files on disk for every track, off the main thread, and
     * returns whether any record changed so onPostExecute can redraw the list. With a service it
     * also sets the current track's status to PLAYING, STREAMING or PAUSED, marks other playing or
     * streaming records STOPPED, and restarts QUEUED downloads when the network is allowed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1582770685_4b50484168 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = ConnectivityUtils.isExternalStorageAvailable();
                boolean networkAvailable = ConnectivityUtils.isAllowed();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isPlayingFrom(activity.audioService.getPlaylist());
                    // When the service plays another playlist, tracks are compared with
                    // AudioItem.empty(), so no row counts as current.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on every step, so cancelling in onStop ends it
                    // between tracks.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrentTrack = track.isSameAs(currentItem);
                            if (activity.audioCacheService.isLoaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A record marked downloaded loses the mark when storage is
                                // unavailable or its file is gone; a record whose status says
                                // DOWNLOADED without the mark gains the mark if the file is
                                // present, or is reset to NONE if not.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.filePath))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.filePath)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // QUEUED downloads restart only for remote files that are not live
                                // streams and only while the network is allowed.
                                if (networkAvailable && status == CacheItem.Status.QUEUED) {
                                    if (track.isRemote() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.download(track.uri, false);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!playingThisPlaylist || !isCurrentTrack)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playingThisPlaylist && isCurrentTrack) {
                                CacheItem.Status newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        newStatus = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        // A current track that is neither playing nor paused, such
                                        // as one still preparing, keeps its record as it is.
                                        continue;
                                    }
                                    newStatus = CacheItem.Status.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the disk checks run; records whose state already
                    // matches the disk are skipped with continue and do not count as changes.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.isLoaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.filePath)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Redraws only for an uncancelled run that changed something and while the list still
            // exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the bound AudioService. If the service already plays this playlist, the activity
     * adopts the service's instance so indices and state match; if the service has no playlist or
     * an empty one, it is given this one. Autoplay requests are then handled once, and the mode
     * indicators redrawn.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service object, and the activity uses it
            // directly for queries.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();
            isDebugEnabled();
            // A service already paused on this playlist shows the blinking time as soon as the
            // screen connects.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.isPlayingFrom(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setCacheEnabled(isCacheEnabled());
                        isCacheEnabled();
                        AudioListAdapter playlistAdapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (playlistAdapter != null)
                            playlistAdapter.setPlaylist(audioServicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setCacheEnabled(isCacheEnabled());
                }
                isCacheEnabled();
                final boolean playingThisPlaylist = playlist.isPlayingFrom(audioService.getPlaylist());
                // Autoplay may start only when the service is stopped, or paused on another
                // playlist; an index from the intent wins over autoPlayPending, and both are
                // cleared.
                final boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist);
                if (autoPlayTrackIndex >= 0) {
                    if (mayAutoPlay)
                        playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayAutoPlay)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService stays set until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service, switches it to the shared cache file and then merges in this
     * screen's own cache file; the switch comes first so the merge goes into the shared file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audioplayer_1582770685_4b50484168_cache.dat");
            isCacheEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A lost connection clears the bound flag and cached status while keeping the service
            // reference.
            cacheBound = false;
            cacheStatus = null;
            isCacheEnabled();
        }
    };
}

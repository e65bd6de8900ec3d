/*
 * Drives AudioService and SoundboardService with the same start intents the screens send, and
 * checks what they report through local broadcasts and their getters. setUp gives the MediaPlayer
 * shadow every source the playlists use and registers one receiver that records each broadcast in
 * arrival order. bind creates a service, takes the instance out of its binder and hands it a
 * playlist. send delivers later commands to that same instance, and idle advances the main looper
 * so the shadow's prepare and completion callbacks fire. states() and last() read the recorded
 * list, so assertions check both what was broadcast and in which order.
 */
package com.ixlerel.dev14624.app612707;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioService and SoundboardService started by the intents the screens send, with Robolectric's
 * MediaPlayer shadow given each track's data source (one second each, 100 ms to prepare).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Every action, extra and broadcast name the tests build is this prefix plus a suffix.
     */
    private static final String P = "com.ixlerel.dev14624.app612707.";
    /**
     * Neither path is fetched or read: the MediaPlayer shadow answers both from the MediaInfo
     * registered in setUp, keyed by the string itself.
     */
    private static final String REMOTE = "http://localhost/episode.mp3";
    private static final String LOCAL = "/sdcard/cache/episode.mp3";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver in arrival order and never cleared, so tests that need only later
     * events compare against its size (see the repeat test) or take the last match.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Kept so send() reaches the same service instance that bind() created instead of building a
     * new one.
     */
    private ServiceController<? extends AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() throws IOException {
        // A file descriptor is known by its offset, so the asset the service opens matches.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // MediaInfo(1000, 100) makes each track last 1000 ms and take 100 ms to prepare. That is
        // why tests idle 100 ms before expecting Playing and about 1100 ms for a track to finish.
        for (String file : new String[] {"audio/tone_a.wav", "audio/tone_c.wav", "audio/tone_e.wav"}) {
            AssetFileDescriptor afd = context.getAssets().openFd(file);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(),
                    afd.getStartOffset(), afd.getLength()), new MediaInfo(1000, 100));
            // The key was already built from the offset, so closing the descriptor here leaves the
            // registration usable.
            afd.close();
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new MediaInfo(1000, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LOCAL), new MediaInfo(1000, 100));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED",
                "NOW_PLAYING_TEXT_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        // An IntentFilter rejects a broadcast that carries a category the filter lacks, so adding
        // the default category lets broadcasts that carry it reach the receiver as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Unregistering stops this instance's list from collecting broadcasts sent after the test;
        // DataSource.reset restores the default descriptor transform.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        DataSource.reset();
    }

    /** The music screen's list: three assets. */
    private static Playlist assetPlaylist() {
        // Parallel arrays where index i of each describes track i. The last array gives each
        // track's type, and the tests below see asset tracks report isStreaming() false while a
        // remote one reports true.
        return new Playlist.PlaylistExpander("Audioplayer/tracks", "Music").addTracks(
                new String[] {"audio/tone_a.wav", "audio/tone_c.wav", "audio/tone_e.wav"},
                new String[] {"Tone A", "Tone C", "Tone E"}, new String[] {"", "", ""},
                new String[] {"asset", "asset", "asset"}).build();
    }

    /** Binds as the screens do (START, PLAYER_TYPE) and hands the service a playlist. */
    private <T extends AudioService> T bind(Class<T> serviceClass, Playlist playlist) {
        Intent start = new Intent(P + "audio.action.START", null, context, serviceClass);
        start.putExtra(P + "extra.PLAYER_TYPE", 0);
        // create() only runs onCreate; the START intent reaches the service through onBind below,
        // not as a start command.
        ServiceController<T> c = Robolectric.buildService(serviceClass, start).create();
        controller = c;
        @SuppressWarnings("unchecked")
        T bound = ((ServiceBinder<T>) c.get().onBind(start)).serviceRef.get();
        service = bound;
        // The playlist must be set before any PLAY, since send() passes only a track index.
        service.setPlaylist(playlist);
        return bound;
    }

    /**
     * PAUSE, STOP, NEXT and PREV are sent with trackIndex null and so carry no extras; PLAY adds
     * TRACK_INDEX with PLAYER_TYPE 0 as the screens do.
     */
    private void send(String action, Integer trackIndex) {
        Intent intent = new Intent(action, null, context, service.getClass());
        if (trackIndex != null) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
            intent.putExtra(P + "extra.PLAYER_TYPE", 0);
        }
        // withIntent swaps the controller's intent so startCommand delivers this one to
        // onStartCommand, with flags 0 and start id 1 every time.
        controller.withIntent(intent).startCommand(0, 1);
    }

    private static void idle(long millis) {
        // idleFor moves the paused main looper's clock forward and runs everything that comes due,
        // so the shadow's prepare and completion callbacks fire at their simulated times. idle(0)
        // runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Collects the STATE extra of each STATE_CHANGED broadcast in order, so comparing the whole
     * list also proves no extra state was broadcast.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if ((P + "broadcast.STATE_CHANGED").equals(intent.getAction())) {
                states.add(intent.getStringExtra(P + "extra.STATE"));
            }
        }
        return states;
    }

    /**
     * Returns the latest broadcast with that action, or null if none came; in that case the
     * caller's getIntExtra throws and the test fails.
     */
    private Intent last(String broadcast) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if ((P + "broadcast." + broadcast).equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void playOfATrackPreparesThenPlaysWithANotification() {
        bind(AudioService.class, assetPlaylist());
        send(service.getPlayAction(), 1);

        // Still Preparing right after PLAY because the 100 ms prepare has not elapsed, yet
        // TRACK_CHANGED and the now-playing text are already broadcast.
        assertEquals(AudioService.PlaybackState.Preparing, service.getState());
        assertEquals(1, last("TRACK_CHANGED").getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertEquals("Tone C", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        // After 100 ms the prepare completes, and the service moves to Playing with a foreground
        // notification and a POSITION_CHANGED for the current file.
        idle(100);
        assertEquals(List.of("Preparing", "Playing"), states());
        AudioItem item = last("STATE_CHANGED").getParcelableExtra(P + "extra.CURRENT_ITEM");
        assertEquals("audio/tone_c.wav", item.uri);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        assertEquals(1000, service.getDuration());

        Notification notification = shadowOf((Service) service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals("Tone C", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(4, notification.actions.length);
        assertEquals("audio/tone_c.wav", last("POSITION_CHANGED").getStringExtra(P + "extra.FILE"));
    }

    @Test
    public void pauseResumeSeekAndStopActAndBroadcast() {
        bind(AudioService.class, assetPlaylist());
        send(service.getPlayAction(), 0);
        // 100 ms of prepare plus 200 ms of playback, so the pause lands about 200 ms into Tone A.
        idle(300);

        send(service.getPauseAction(), null);
        assertTrue(service.isPaused());
        int pausedAt = service.getCurrentPosition();
        // While paused, the position must not move during 300 ms of looper time.
        idle(300);
        assertEquals(pausedAt, service.getCurrentPosition());

        // The play button sends PLAY for the current track: it resumes where it was.
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertEquals(pausedAt, service.getCurrentPosition());

        // seekTo is called directly on the service, and idle(0) runs the queued callbacks so the
        // POSITION_CHANGED broadcast with the seek position is sent.
        service.seekTo(700);
        idle(0);
        assertEquals(700, last("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1));
        assertEquals(700, service.getCurrentPosition());

        send(service.getStopAction(), null);
        // Resuming adds Playing without a second Preparing, and STOP ends the list. Afterwards the
        // position reads -1 and the foreground notification is gone.
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "Stopped"), states());
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf((Service) service).isForegroundStopped());
        assertNull(shadowOf(context.getSystemService(android.app.NotificationManager.class))
                .getNotification(R.id.audio_playback_notification));
    }

    @Test
    public void nextAndPreviousChangeTrack() {
        Playlist playlist = assetPlaylist();
        bind(AudioService.class, playlist);
        send(service.getPlayAction(), 0);
        idle(100);

        // NEXT updates the playlist index and broadcasts TRACK_CHANGED at once, before the new
        // track's 100 ms prepare.
        send(service.getNextAction(), null);
        assertEquals(1, last("TRACK_CHANGED").getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertEquals(1, playlist.getCurrentIndex());
        idle(100);
        assertEquals("Tone C", service.getNowPlayingText());
        assertTrue(service.isPlaying());

        send(service.getPrevAction(), null);
        assertEquals(0, last("TRACK_CHANGED").getIntExtra(P + "extra.TRACK_INDEX", -1));
        idle(100);
        assertEquals("audio/tone_a.wav", service.getCurrentItem().uri);
    }

    @Test
    public void completionAdvancesPerRepeatMode() {
        Playlist playlist = assetPlaylist();
        bind(AudioService.class, playlist);

        // Off: the second track goes on to the third; the third one stops.
        send(service.getPlayAction(), 1);
        // Track 1 prepares by 100 ms and finishes at 1100 ms; the extra 50 ms lets completion
        // switch to track 2.
        idle(1150);
        assertEquals(2, last("TRACK_CHANGED").getIntExtra(P + "extra.TRACK_INDEX", -1));
        // Track 2 started near 1100 ms, prepares by 1200 ms and ends near 2200 ms, inside this
        // idle. Being last with repeat off, it stops and the index stays at 2.
        idle(1150);
        assertTrue(service.isStopped());
        assertEquals(2, playlist.getCurrentIndex());

        // One track: it plays again.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 2);
        // The count is taken after PLAY's own TRACK_CHANGED, so the check below proves that
        // completion replaying track 2 sent a new one.
        int changes = broadcasts.size();
        idle(1150);
        assertEquals(2, last("TRACK_CHANGED").getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertTrue(broadcasts.indexOf(last("TRACK_CHANGED")) >= changes);

        // All tracks: after the last comes the first.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // The replay prepares about 50 ms after the previous idle ended and finishes 1000 ms
        // later, inside these 1100 ms. With ALL_TRACKS, the track after the last is index 0.
        idle(1100);
        assertEquals(0, last("TRACK_CHANGED").getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void remoteUrlAndCachedFilePlay() {
        bind(AudioService.class, new Playlist.PlaylistExpander("Podcast/feed", "Podcast").addTracks(
                new String[] {REMOTE, LOCAL}, new String[] {"Remote", "Cached"}, new String[] {"", ""},
                new String[] {"remote", "local_file"}).build());
        // The "remote" track reports isStreaming() true, and the "local_file" track below reports
        // isPlayingLocal() true.
        send(service.getPlayAction(), 0);
        idle(100);
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());

        send(service.getPlayAction(), 1);
        idle(100);
        assertTrue(service.isPlaying());
        assertTrue(service.isPlayingLocal());
    }

    @Test
    public void playAfterDownloadLoadsItsPlaylistThroughTheManagerFirst() throws Exception {
        // The music screen's download-and-play request, fired when the download is done, while
        // the service holds no playlist.
        Playlist saved = new Playlist.PlaylistExpander("Audioplayer_1582770685_4b50484168/playlist_1", "Music")
                .addTracks(new String[] {"audio/tone_a.wav", "audio/tone_c.wav", "audio/tone_e.wav"},
                        new String[] {"Tone A", "Tone C", "Tone E"}, new String[] {"", "", ""},
                        new String[] {"asset", "asset", "asset"}).build();
        // The name the playlist is saved under and that the manager's load intent reads back.
        String file = "Audioplayer_1582770685_4b50484168_playlist.json";
        new Playlist.PlaylistStorage(saved).save(context, file);
        Intent play = new Intent(P + "audio.action.PLAY", null, context, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 2);
        play.putExtra(P + "extra.PLAYER_TYPE", 0);
        play.putExtra(P + "extra.PLAYLIST_ID", saved.id);
        play.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX",
                Audioplayer_1582770685_4b50484168_PlaylistManager.getActionPrefix());
        play.putExtra(P + "extra.TITLE", "Tone E");
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1,
                Audioplayer_1582770685_4b50484168_PlaylistManager.newLoadIntent(context, file),
                PendingIntent.FLAG_IMMUTABLE));
        // managedPlaylist is static and outlives other tests, so it is cleared here to make the
        // service start with no playlist.
        AudioService.managedPlaylist = null;
        ServiceController<AudioService> c = Robolectric.buildService(AudioService.class, play).create();
        service = c.get();
        // With no playlist the service stays Stopped and fires the load PendingIntent, which shows
        // up as the next started service.
        c.startCommand(0, 1);
        assertTrue(service.isStopped());

        Intent load = shadowOf((Application) context).getNextStartedService();
        assertEquals(Audioplayer_1582770685_4b50484168_PlaylistManager.class.getName(),
                load.getComponent().getClassName());
        // Runs the playlist manager for real with that intent. The loop below polls up to 500
        // rounds of looper idle plus 10 ms of real time, about 5 seconds, until the service
        // reaches Preparing, since the load finishes off the main looper.
        Robolectric.buildService(Audioplayer_1582770685_4b50484168_PlaylistManager.class, load)
                .create().startCommand(0, 1);
        for (int i = 0; i < 500 && service.getState() != AudioService.PlaybackState.Preparing; i++) {
            idle(0);
            Thread.sleep(10);
        }
        assertEquals(saved.id, service.getPlaylist().id);
        assertEquals(2, last("TRACK_CHANGED").getIntExtra(P + "extra.TRACK_INDEX", -1));
        idle(100);
        assertTrue(service.isPlaying());
        assertEquals("audio/tone_e.wav", service.getCurrentItem().uri);
    }

    @Test
    public void aSourceThatCannotBeOpenedGivesError() {
        // The shadow throws this IOException when the data source is set. The service goes from
        // Preparing straight to Stopped and broadcasts an error message built from the track's
        // title.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost/gone.mp3"), new IOException("404"));
        bind(AudioService.class, new Playlist.PlaylistExpander("Podcast/feed", "Podcast").addTracks(
                new String[] {"http://localhost/gone.mp3"}, new String[] {"Gone"}, new String[] {""},
                new String[] {"remote"}).build());
        send(service.getPlayAction(), 0);

        assertEquals(List.of("Preparing", "Stopped"), states());
        assertEquals(context.getString(R.string.audio_error_unable_to_play, "Gone"),
                last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void soundboardRestartsItsClipOnASecondPlayAndPausesWhenNoisy() {
        bind(SoundboardService.class, assetPlaylist());
        send(service.getPlayAction(), 0);
        // 100 ms of prepare plus 500 ms of play, so the clip is at least 500 ms in.
        idle(600);
        assertTrue(service.getCurrentPosition() >= 500);

        // A second PLAY of the same clip restarts it in place: no new Preparing is broadcast and
        // the position drops under 100 ms.
        send(service.getPlayAction(), 0);
        assertEquals(List.of("Preparing", "Playing"), states());
        assertTrue(service.getCurrentPosition() < 100);
        // Restarted near 0 ms, the clip is near 900 of its 1000 ms after this idle, so it still
        // plays.
        idle(900);
        assertTrue(service.isPlaying());

        // A global broadcast, not a local one. idle(0) delivers it, and the soundboard pauses.
        context.sendBroadcast(new Intent("android.media.AUDIO_BECOMING_NOISY"));
        idle(0);
        assertTrue(service.isPaused());
    }
}

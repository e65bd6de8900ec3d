/*
 * Starts the playlist manager services directly, as their screens do, and observes the results
 * through local broadcasts and the status each manager keeps. Every manager action is an explicit
 * intent named prefix + "action." + name. Its replies are named prefix + "broadcast." + name and
 * are caught by a single receiver. The managers reply from a worker thread, so await polls while
 * idling the main looper. The current playlist is static: tests set it before EXPAND or SAVE, read
 * it after LOAD, and check that the same object reaches AudioService.managedPlaylist. Expansion
 * tests serve feeds from stubs/feedserver on the feed URL's port and stop the server in finally.
 */
package com.ixlerel.dev14624.app612707;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import feedserver.FeedServer;

/**
 * The three playlist managers started by the intents their screens send (LOAD, EXPAND, SAVE,
 * CANCEL), checked by the local broadcasts the screens wait for and the status kept in prefs.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * P is the package prefix. E is the extra-key prefix that all three managers share, so only
     * the action and broadcast prefixes differ per manager.
     */
    private static final String P = "com.ixlerel.dev14624.app612707.";
    private static final String E = P + "PlaylistManager.extra.";
    private static final String AUDIO = P + "Audioplayer_1582770685_4b50484168.PlaylistManager.";
    /**
     * The orphan manager is driven with the audio player's resource arrays and its own file,
     * orphan.json.
     */
    private static final String ORPHAN = P + "Audioplayer_1582770673_127fe725d1.PlaylistManager.";
    private static final String PODCAST = P + "Podcast_1582770721_e2d75b5987.PlaylistManager.";
    private static final String AUDIO_FILE = "Audioplayer_1582770685_4b50484168_playlist.json";
    private static final String PODCAST_FILE = "Podcast_1582770721_e2d75b5987_playlist.json";

    private Application app;
    /**
     * The receiver appends on the main looper while await scans the list. The copy-on-write
     * iterator walks a snapshot, so await can remove a match inside its loop.
     */
    private final List<Intent> received = new CopyOnWriteArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Registers all five reply names for each of the three prefixes, so one receiver sees
        // every manager.
        IntentFilter filter = new IntentFilter();
        for (String prefix : new String[]{AUDIO, ORPHAN, PODCAST}) {
            for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                    "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(prefix + "broadcast." + name);
            }
        }
        // An intent only matches a filter that contains every category it carries, so replies sent
        // with the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Unregisters so that the shared LocalBroadcastManager does not keep delivering to this
        // test's list once the test ends.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private static Intent action(String prefix, String name, Class<? extends Service> manager) {
        // The component class makes the intent explicit, so it reaches exactly that manager, and
        // the action string selects the operation.
        Intent intent = new Intent(prefix + "action." + name, null, RuntimeEnvironment.getApplication(), manager);
        return intent;
    }

    private static Intent expand(String prefix, Class<? extends Service> manager, String filename, String area) {
        Intent intent = action(prefix, "EXPAND", manager);
        Context context = RuntimeEnvironment.getApplication();
        String pkg = context.getPackageName();
        // getIdentifier finds the array resources named area + "_track_files" (and titles,
        // descriptions, types), and returns 0 when no such array exists.
        intent.putExtra(E + "FILES_RES_ID", context.getResources().getIdentifier(area + "_track_files", "array", pkg));
        intent.putExtra(E + "TITLES_RES_ID", context.getResources().getIdentifier(area + "_track_titles", "array", pkg));
        intent.putExtra(E + "DESCRIPTIONS_RES_ID",
                context.getResources().getIdentifier(area + "_track_descriptions", "array", pkg));
        intent.putExtra(E + "TRACK_TYPES_RES_ID", context.getResources().getIdentifier(area + "_track_types", "array", pkg));
        intent.putExtra(E + "FILENAME", filename);
        // Saving after expanding is why the expand tests wait for PLAYLIST_SAVED after
        // PLAYLIST_EXPANDED.
        intent.putExtra(E + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private static Intent load(String prefix, Class<? extends Service> manager, String filename, long maxAge) {
        Intent intent = action(prefix, "LOAD", manager);
        intent.putExtra(E + "FILENAME", filename);
        // The file's age is measured against this limit: 86400000 ms is one day, while 5 ms and 0
        // ms are also used below.
        intent.putExtra(E + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    private static <S extends Service> ServiceController<S> start(Class<S> manager, Intent intent) {
        // Creates the service and delivers the intent with start id 1. The cancel tests then send
        // a second command with start id 2 to the same instance.
        return Robolectric.buildService(manager, intent).create().startCommand(0, 1);
    }

    /** Waits for the manager's worker thread to send the broadcast, delivering it on the main looper. */
    private Intent await(String broadcast) throws InterruptedException {
        // Allows up to 2000 rounds of 10 ms, about 20 seconds. Each round idles the main looper so
        // that replies posted by the worker thread are delivered. The first match is removed, so a
        // later await for the same action needs a new reply. Replies that don't match are kept and
        // appear in the failure message.
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                if (broadcast.equals(intent.getAction())) {
                    received.remove(intent);
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + broadcast + ", got " + received);
    }

    /** A template as the audio player's expandPlaylist() makes it. */
    private static Playlist audioTemplate() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        expander.id = "Audioplayer_1582770685_4b50484168/playlist_1";
        expander.loadType = Playlist.LoadType.AUTOMATIC;
        return expander.build();
    }

    @Test
    public void audioPlayerExpandsSavesAndLoadsItsPlaylistBackEqual() throws Exception {
        Playlist template = audioTemplate();
        Audioplayer_1582770685_4b50484168_PlaylistManager.setCurrentPlaylist(template);
        // The feed server is only needed for expansion and is stopped as soon as PLAYLIST_EXPANDED
        // arrives. The save and load that follow must work without it.
        HttpServer server = FeedServer.start(feedPort(), new File("stubs/feedserver"));
        try {
            start(Audioplayer_1582770685_4b50484168_PlaylistManager.class,
                    expand(AUDIO, Audioplayer_1582770685_4b50484168_PlaylistManager.class, AUDIO_FILE,
                            "Audioplayer_1582770685_4b50484168"));
            await(AUDIO + "broadcast.PLAYLIST_EXPANDED");
        } finally {
            server.stop(0);
        }
        Playlist expanded = Audioplayer_1582770685_4b50484168_PlaylistManager.getCurrentPlaylist();
        // Three tones, the station, the feed's three episodes.
        assertEquals(7, expanded.size());
        assertTrue(expanded.getItem(3).type.isLiveStream());
        assertEquals("Episode 3: D", expanded.getItem(4).title);
        assertEquals("Tone A", expanded.getItem(0).title);
        assertTrue(expanded.getItem(2).isAsset());
        // Opening the asset through AssetManager proves that the item's uri names an asset that
        // really exists.
        app.getAssets().open(expanded.getItem(2).uri).close();
        assertSame("the expanded playlist, not the template, reaches the service", expanded,
                AudioService.managedPlaylist);
        await(AUDIO + "broadcast.PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1582770685_4b50484168_PlaylistManager.readStatus(app));

        // Clearing the static playlist means the LOAD result can only come from the saved file.
        Audioplayer_1582770685_4b50484168_PlaylistManager.setCurrentPlaylist(null);
        start(Audioplayer_1582770685_4b50484168_PlaylistManager.class,
                load(AUDIO, Audioplayer_1582770685_4b50484168_PlaylistManager.class, AUDIO_FILE, 86400000L));
        Intent loaded = await(AUDIO + "broadcast.PLAYLIST_LOADED");
        assertEquals(expanded.id, loaded.getStringExtra(E + "PLAYLIST_ID"));
        // FRESH, because the file was written moments ago and is well within the one-day limit.
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1582770685_4b50484168_PlaylistManager.readStatus(app));
        Playlist read = Audioplayer_1582770685_4b50484168_PlaylistManager.getCurrentPlaylist();
        // The loaded playlist is a new object, so it is compared by content and not by identity.
        assertTrue(read.contentEquals(expanded));
        assertSame(read, AudioService.managedPlaylist);
    }

    @Test
    public void missingFileIsNotFoundAndOldFileIsStale() throws Exception {
        // A fresh test application has no saved file yet, so LOAD replies NOT_FOUND.
        start(Audioplayer_1582770685_4b50484168_PlaylistManager.class,
                load(AUDIO, Audioplayer_1582770685_4b50484168_PlaylistManager.class, AUDIO_FILE, 86400000L));
        Intent notLoaded = await(AUDIO + "broadcast.PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", notLoaded.getStringExtra(E + "STATUS"));

        Audioplayer_1582770685_4b50484168_PlaylistManager.setCurrentPlaylist(audioTemplate());
        Intent save = action(AUDIO, "SAVE", Audioplayer_1582770685_4b50484168_PlaylistManager.class);
        save.putExtra(E + "FILENAME", AUDIO_FILE);
        start(Audioplayer_1582770685_4b50484168_PlaylistManager.class, save);
        await(AUDIO + "broadcast.PLAYLIST_SAVED");
        // Sleeping 20 ms makes the file older than the 5 ms limit of the next LOAD, which must
        // then reply STALE.
        Thread.sleep(20);
        start(Audioplayer_1582770685_4b50484168_PlaylistManager.class,
                load(AUDIO, Audioplayer_1582770685_4b50484168_PlaylistManager.class, AUDIO_FILE, 5L));
        notLoaded = await(AUDIO + "broadcast.PLAYLIST_NOT_LOADED");
        assertEquals("STALE", notLoaded.getStringExtra(E + "STATUS"));
    }

    @Test
    public void orphanManagerSavesAndLoadsThroughItsBroadcasts() throws Exception {
        Audioplayer_1582770673_127fe725d1_PlaylistManager.setCurrentPlaylist(audioTemplate());
        HttpServer server = FeedServer.start(feedPort(), new File("stubs/feedserver"));
        try {
            start(Audioplayer_1582770673_127fe725d1_PlaylistManager.class,
                    expand(ORPHAN, Audioplayer_1582770673_127fe725d1_PlaylistManager.class, "orphan.json",
                            "Audioplayer_1582770685_4b50484168"));
            await(ORPHAN + "broadcast.PLAYLIST_EXPANDED");
        } finally {
            server.stop(0);
        }
        assertSame(Audioplayer_1582770673_127fe725d1_PlaylistManager.getCurrentPlaylist(), AudioService.managedPlaylist);
        await(ORPHAN + "broadcast.PLAYLIST_SAVED");
        start(Audioplayer_1582770673_127fe725d1_PlaylistManager.class,
                load(ORPHAN, Audioplayer_1582770673_127fe725d1_PlaylistManager.class, "orphan.json", 0L));
        await(ORPHAN + "broadcast.PLAYLIST_LOADED");
        assertEquals(7, Audioplayer_1582770673_127fe725d1_PlaylistManager.getCurrentPlaylist().size());
    }

    private static int feedPort() {
        // Reads the port from the podcast_feed_url string, so the test server listens where the
        // manager's feed requests go.
        return URI.create(RuntimeEnvironment.getApplication().getString(R.string.podcast_feed_url)).getPort();
    }

    /** The template the podcast screen's expandPlaylist() makes. */
    private static void podcastTemplate() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        expander.id = "Podcast_1582770721_e2d75b5987/podcast_playlist_2";
        // A MANUAL load type and an owner class distinguish this template from the audio one; the
        // test expects the owner class to survive expansion.
        expander.loadType = Playlist.LoadType.MANUAL;
        expander.ownerClass = "com.ixlerel.dev14624.app612707.Podcast_1582770721_e2d75b5987_Episode";
        Podcast_1582770721_e2d75b5987_PlaylistManager.setCurrentPlaylist(expander.build());
    }

    @Test
    public void podcastFeedExpandsIntoItsEpisodes() throws Exception {
        HttpServer server = FeedServer.start(feedPort(), new File("stubs/feedserver"));
        try {
            podcastTemplate();
            start(Podcast_1582770721_e2d75b5987_PlaylistManager.class,
                    expand(PODCAST, Podcast_1582770721_e2d75b5987_PlaylistManager.class, PODCAST_FILE,
                            "Podcast_1582770721_e2d75b5987"));
            await(PODCAST + "broadcast.PLAYLIST_EXPANDED");
        } finally {
            server.stop(0);
        }
        Playlist podcast = Podcast_1582770721_e2d75b5987_PlaylistManager.getCurrentPlaylist();
        assertEquals("Stand-in Podcast", podcast.title);
        // The screen that owns the list, for the playback notification to open.
        assertEquals("com.ixlerel.dev14624.app612707.Podcast_1582770721_e2d75b5987_Episode", podcast.ownerClass);
        // The stub feed has three episodes, and they arrive newest first.
        assertEquals(3, podcast.size());
        AudioItem latest = podcast.getItem(0);
        assertEquals("Episode 3: D", latest.title);
        // The episode uri must point at the test server's port, because it is taken from the feed
        // served during the test.
        assertTrue(latest.uri, latest.uri.endsWith(":" + feedPort() + "/episodes/episode3.wav"));
        assertEquals("Wed, 03 Jun 2020 08:00:00 GMT", latest.date);
        assertEquals("Two seconds of 587 Hz.", latest.description);
        assertEquals(2, latest.duration);
        assertEquals("host@example.org (Host Three)", latest.artist);
        assertEquals("Feed Server", podcast.getItem(1).artist);
        assertEquals(2, podcast.getItem(2).duration);
        // Episodes are expected to be remote items whose URLs can be handed out publicly.
        assertTrue(latest.isRemote() && latest.hasPublicUrl());
        assertSame(podcast, AudioService.managedPlaylist);
        await(PODCAST + "broadcast.PLAYLIST_SAVED");
    }

    @Test
    public void unreachableFeedIsAnExpandingError() throws Exception {
        // No server is started here, so connecting to the feed port fails. The test expects an
        // ERROR reply with ERROR_EXPANDING and the same status kept in prefs.
        podcastTemplate();
        start(Podcast_1582770721_e2d75b5987_PlaylistManager.class,
                expand(PODCAST, Podcast_1582770721_e2d75b5987_PlaylistManager.class, PODCAST_FILE,
                        "Podcast_1582770721_e2d75b5987"));
        Intent error = await(PODCAST + "broadcast.ERROR");
        assertEquals("ERROR_EXPANDING", error.getStringExtra(E + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast_1582770721_e2d75b5987_PlaylistManager.readStatus(app));
    }

    @Test
    public void cancelStopsAFeedThatDoesNotAnswer() throws Exception {
        // A cancel that comes before the expand runs is told once, as cancelled.
        podcastTemplate();
        // CANCEL goes in as start id 1 and EXPAND as start id 2 on the same service instance. The
        // expected result is exactly one ERROR with CANCELLED_EXPANDING.
        start(Podcast_1582770721_e2d75b5987_PlaylistManager.class,
                action(PODCAST, "CANCEL", Podcast_1582770721_e2d75b5987_PlaylistManager.class))
                .withIntent(expand(PODCAST, Podcast_1582770721_e2d75b5987_PlaylistManager.class, PODCAST_FILE,
                        "Podcast_1582770721_e2d75b5987"))
                .startCommand(0, 2);
        assertEquals("CANCELLED_EXPANDING", await(PODCAST + "broadcast.ERROR").getStringExtra(E + "STATUS"));
        // Waits 300 ms and drains the looper again; the list must stay empty, which proves no
        // EXPANDED, SAVED or second ERROR followed the cancel.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(received.toString(), received.isEmpty());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Podcast_1582770721_e2d75b5987_PlaylistManager.readStatus(app));

        // A socket with backlog 1 on loopback accepts the manager's connection but never answers,
        // so the expansion is left waiting on the feed.
        try (ServerSocket silent = new ServerSocket(feedPort(), 1, InetAddress.getByName("127.0.0.1"))) {
            podcastTemplate();
            ServiceController<Podcast_1582770721_e2d75b5987_PlaylistManager> manager =
                    start(Podcast_1582770721_e2d75b5987_PlaylistManager.class,
                            expand(PODCAST, Podcast_1582770721_e2d75b5987_PlaylistManager.class, PODCAST_FILE,
                                    "Podcast_1582770721_e2d75b5987"));
            // accept returns only once the manager has connected, so the CANCEL sent next arrives
            // while the feed request is in flight. Closing both sockets at the end releases the
            // port for other tests.
            try (Socket request = silent.accept()) {
                manager.withIntent(action(PODCAST, "CANCEL", Podcast_1582770721_e2d75b5987_PlaylistManager.class))
                        .startCommand(0, 2);
                Intent error = await(PODCAST + "broadcast.ERROR");
                assertEquals("CANCELLED_EXPANDING", error.getStringExtra(E + "STATUS"));
                assertNotNull(request);
            }
        }
    }
}

/*
 * Drives the podcast list and episode activities through Robolectric against a local HTTP feed
 * server serving a per-test copy of a feed and three episode files. The test delivers service
 * intents itself: pump drains the intents the screens start and hands them to one lazily created
 * instance per service class, then runs the main looper, and await repeats pump until a condition
 * holds. Bindings are wired by bindable to those same instances. newProcess resets static app
 * state, so a test can simulate a relaunch partway through. The tests then check row texts,
 * playback state on AudioService, cache files on AudioCacheService, toasts and broadcasts.
 */
package com.ixlerel.dev14624.app612707;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.ListPreference;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import feedserver.FeedServer;

/**
 * The podcast list and episode screens as a user drives them, against the stand-in feed server on
 * localhost. The services the screens start and bind are created once each and handed their
 * intents, as the system does; MediaPlayer is Robolectric's shadow (every source a minute long).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class PodcastScreenTest {
    /**
     * Package prefix for the app's intent action strings, joined with the short action names in
     * newProcess.
     */
    private static final String P = "com.ixlerel.dev14624.app612707.";
    // The list's row menu: its entries' group ids.
    private static final int SHARE = 4, DOWNLOAD_AND_PLAY = 11, DOWNLOAD = 12, STREAM = 14, PLAY = 15,
            PAUSE = 16, REWIND = 18, DELETE = 19;

    @Rule
    public final TemporaryFolder temp = new TemporaryFolder();

    /**
     * Every service, intent and activity in a test uses this one application instance.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class, so that started and bound intents reach the same service
     * object.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Shadows of every MediaPlayer the app creates, in creation order, filled by the create
     * listener in setUp.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * Filled by the SAVED receiver and read by await on the download test's relaunch step.
     */
    private final List<Intent> cacheSaves = new CopyOnWriteArrayList<>();
    /**
     * Holds back the last MiB of the slow episode. Both the cancel step and tearDown release it,
     * so the handler thread never stays blocked.
     */
    private final CountDownLatch slowRest = new CountDownLatch(1);
    private HttpServer feed;
    private File feedFile;
    /**
     * Increases across the whole test, newProcess included, so every onStartCommand call gets a
     * new start id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        // Registers the receiver and the service bindings that every test depends on.
        newProcess();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The second argument, 0, is the preparation delay, so a player is prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // The feed server serves a copy of its folder, so a test can change the feed.
        File folder = temp.newFolder("feedserver");
        // The episodes subfolder must exist before the copies below can be written into it.
        new File(folder, "episodes").mkdir();
        for (String name : new String[]{"feed.xml", "episodes/episode1.wav", "episodes/episode2.wav", "episodes/episode3.wav"}) {
            Files.copy(new File("stubs/feedserver", name).toPath(), new File(folder, name).toPath());
        }
        feedFile = new File(folder, "feed.xml");
        // The setting's port; another test run on this machine may hold it for a while.
        for (int tries = 0; feed == null; tries++) {
            try {
                // The port comes from the app's own feed URL string, so the app fetches from this
                // server without any change of setting.
                feed = FeedServer.start(URI.create(app.getString(R.string.podcast_feed_url)).getPort(), folder);
            } catch (BindException e) {
                if (tries == 300) throw e;
                Thread.sleep(100);
            }
        }
        // A slow episode: 2 MiB at once, the rest when the test lets it go.
        feed.createContext("/slow/", exchange -> {
            // Content-Length announces 3 MiB, but only the first 2 MiB are sent before the latch
            // opens. A download therefore stalls at 2 of 3 MB, which the download test matches
            // with its progress pattern. Errors from a closed connection or an interrupt are
            // swallowed.
            byte[] body = new byte[3 * 1024 * 1024];
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, 2 * 1024 * 1024);
                out.flush();
                slowRest.await();
                out.write(body, 2 * 1024 * 1024, 1024 * 1024);
            } catch (InterruptedException | java.io.IOException ignored) {
            }
        });
    }

    @After
    public void tearDown() {
        slowRest.countDown();
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        feed.stop(0);
    }

    /** What a new process starts from: no services, no static state, a new broadcast manager. */
    private void newProcess() throws Exception {
        // Destroys the service instances of the previous "process". On the first call from setUp
        // the map is still empty.
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
        // Clears LocalBroadcastManager's private singleton through reflection, so receivers
        // registered before the relaunch no longer receive anything.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // These static holders are reset along with the broadcast manager. After a relaunch, the
        // screens cannot pick up playlists or cache entries left in memory by the earlier run.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioService.managedPlaylist = null;
        Podcast_1582770721_e2d75b5987_PlaylistManager.setCurrentPlaylist(null);
        // The default category lets the filter match SAVED broadcasts that carry it. Each match is
        // kept in cacheSaves.
        IntentFilter filter = new IntentFilter(P + "AudioCache.broadcast.SAVED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                cacheSaves.add(intent);
            }
        }, filter);
        // The screens bind these services with these actions.
        bindable(AudioService.class, "audio.action.START", "audio.action.PLAY");
        bindable(AudioCacheService.class, "AudioCache.action.START");
    }

    /**
     * For each action, registers the intent the screens bind with, so Robolectric's bindService
     * connects to the binder returned by the single instance from service(cls).
     */
    private void bindable(Class<? extends Service> cls, String... actions) {
        for (String action : actions) {
            Intent intent = new Intent(P + action, null, app, cls);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                    service(cls).onBind(intent));
        }
    }

    @SuppressWarnings("unchecked")
    private <S extends Service> S service(Class<S> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            services.put(cls, controller);
        }
        return (S) controller.get();
    }

    /** Hands every intent started so far to its service, and runs what is due on the main thread. */
    @SuppressWarnings("unchecked")
    private void pump() throws Exception {
        Intent intent;
        // Robolectric only records startService intents. Here each one is sent, in start order, to
        // the service named by its component, looked up by class name.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()))
                    .onStartCommand(intent, 0, ++startId);
        }
        // The looper runs after the intents are handled, so work the services post is executed in
        // the same pump. Services started by that work wait for the next pump.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void await(String what, BooleanSupplier done) throws Exception {
        // Allows 15 seconds. Each turn pumps, checks the condition, and sleeps 5 ms so background
        // downloads and feed fetches can progress between checks.
        long end = System.currentTimeMillis() + 15000;
        for (pump(); !done.getAsBoolean(); pump()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    private ActivityController<Podcast_1582770721_e2d75b5987> openList() throws Exception {
        // setup() takes the activity through create, start and resume. The list counts as open
        // only once the adapter shows all three episodes from the feed.
        ActivityController<Podcast_1582770721_e2d75b5987> controller =
                Robolectric.buildActivity(Podcast_1582770721_e2d75b5987.class).setup();
        await("the episode rows", () -> rows(controller.get()).getAdapter() != null
                && rows(controller.get()).getAdapter().getItemCount() == 3);
        return controller;
    }

    private ActivityController<Podcast_1582770721_e2d75b5987_Episode> openEpisode(Intent intent) throws Exception {
        // Guards that the captured intent starts the episode screen. The pump afterwards delivers
        // the service intents that screen starts.
        assertEquals(Podcast_1582770721_e2d75b5987_Episode.class.getName(), intent.getComponent().getClassName());
        ActivityController<Podcast_1582770721_e2d75b5987_Episode> controller =
                Robolectric.buildActivity(Podcast_1582770721_e2d75b5987_Episode.class, intent).setup();
        pump();
        return controller;
    }

    private static RecyclerView rows(Activity list) {
        return (RecyclerView) list.findViewById(R.id.recycler);
    }

    /** The row at position, laid out as on a 1080x1920 screen. */
    private static View row(Activity list, int position) {
        // Measures and lays out the decor view at an exact 1080x1920, so the RecyclerView creates
        // holders for its visible rows. findViewHolderForAdapterPosition returns null for a row
        // not laid out.
        View root = list.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return rows(list).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Long-presses the row and picks the entry of that group from its menu. */
    private static void rowMenu(Activity list, int position, int group) {
        // createContextMenu fills this menu through the row's own listener, as a long press would.
        // Entries are matched by group id, and each carries its row position as item id.
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        row(list, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                assertEquals(position, item.getItemId());
                list.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no entry " + group + " in row " + position + "'s menu");
    }

    /** Every text the view shows from now on. */
    private static List<String> shown(TextView view) {
        // Captures every intermediate text, such as download progress that is later overwritten by
        // "Cancelled" before a check could read the view.
        List<String> texts = new CopyOnWriteArrayList<>();
        view.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                texts.add(s.toString());
            }
        });
        return texts;
    }

    private String uri(int index) {
        return Podcast_1582770721_e2d75b5987_PlaylistManager.getCurrentPlaylist().getItem(index).uri;
    }

    private DataSource playing() {
        // Takes the newest MediaPlayer as the one in use, since the create listener appends
        // players in creation order.
        return players.get(players.size() - 1).getDataSource();
    }

    @Test
    public void listShowsTheFeedsEpisodesAndRefreshFetchesItAgain() throws Exception {
        // A process killed while it fetched the feed left that status behind.
        app.getSharedPreferences("com.ixlerel.dev14624.app612707.Podcast_1582770721_e2d75b5987.PlaylistManager",
                Context.MODE_PRIVATE).edit().putString("STATUS", "EXPANDING").commit();
        Podcast_1582770721_e2d75b5987 list = openList().get();
        // Row 0 holds Episode 3 and row 2 holds Episode 1.
        String[] titles = {"Episode 3: D", "Episode 2: B", "Episode 1: G"};
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], text(row(list, i), R.id.row_title));
            assertTrue(text(row(list, i), R.id.row_date).contains("2020"));
            assertEquals("0:02", text(row(list, i), R.id.row_duration));
        }

        // The server reads the temp copy of the feed, so rewriting it changes what the refresh
        // receives.
        Files.write(feedFile.toPath(), new String(Files.readAllBytes(feedFile.toPath()), StandardCharsets.UTF_8)
                .replace("Episode 2: B", "Episode 2: B, again").getBytes(StandardCharsets.UTF_8));
        shadowOf(list).clickMenuItem(R.id.refresh);
        await("the feed fetched again", () -> text(row(list, 1), R.id.row_title).equals("Episode 2: B, again"));
    }

    @Test
    public void episodesPlayPauseSkipRewindSeekAndStopFromBothScreens() throws Exception {
        Podcast_1582770721_e2d75b5987 list = openList().get();
        AudioService audio = service(AudioService.class);
        // Streaming plays the feed URL itself as the data source, not a cached file.
        rowMenu(list, 0, STREAM);
        await("streaming", audio::isPlaying);
        assertTrue(audio.isStreaming());
        assertEquals(DataSource.toDataSource(uri(0)), playing());
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.row_now_playing).getVisibility());

        rowMenu(list, 0, PAUSE);
        await("paused", audio::isPaused);
        // Next and previous are pressed while playback is paused, and each resumes playback on the
        // new track.
        list.findViewById(R.id.next).performClick();
        await("the next episode", () -> audio.isPlaying() && audio.currentTrackIndex == 1);
        list.findViewById(R.id.prev).performClick();
        await("the previous episode", () -> audio.isPlaying() && audio.currentTrackIndex == 0);
        // Advancing the main looper clock by 3 seconds also advances the shadow player's position,
        // to at least 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(audio.getCurrentPosition() >= 2000);
        // Another episode's screen rewinds that episode, not the one playing.
        row(list, 1).performClick();
        Podcast_1582770721_e2d75b5987_Episode episode = openEpisode(shadowOf(list).getNextStartedActivity()).get();
        shadowOf(episode).clickMenuItem(R.id.rewind);
        pump();
        assertTrue(audio.getCurrentPosition() >= 2000);
        // The row menu's rewind acts on row 0, the playing track, and sends it back under one
        // second.
        rowMenu(list, 0, REWIND);
        pump();
        assertTrue(audio.getCurrentPosition() < 1000);
        list.findViewById(R.id.stop).performClick();
        await("stopped", audio::isStopped);

        // Play on the episode screen switches playback to that screen's track, index 1.
        episode.findViewById(R.id.play).performClick();
        await("the episode playing", () -> audio.isPlaying() && audio.currentTrackIndex == 1);
        assertEquals(DataSource.toDataSource(uri(1)), playing());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        episode.findViewById(R.id.pause).performClick();
        await("the episode paused", audio::isPaused);
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        // Simulates the user dragging to 1500 ms. Because fromUser is true, the seek bar change
        // counts as a seek. The current time shows 1500 ms as "0:01".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        pump();
        assertEquals(1500, audio.getCurrentPosition());
        assertEquals("0:01", text(episode, R.id.time_current));
        episode.findViewById(R.id.play).performClick();
        await("playing on", audio::isPlaying);
        shadowOf(episode).clickMenuItem(R.id.stop);
        await("stopped from the episode", audio::isStopped);
    }

    @Test
    public void downloadsShowStatusAndProgressCancelDeleteAndStayAcrossLaunchesOffline() throws Exception {
        // Points Episode 1, shown in row 2, at the slow handler. Rows 0 and 1 still download at
        // full speed.
        Files.write(feedFile.toPath(), new String(Files.readAllBytes(feedFile.toPath()), StandardCharsets.UTF_8)
                .replace("episodes/episode1.wav", "slow/episode1.wav").getBytes(StandardCharsets.UTF_8));
        ActivityController<Podcast_1582770721_e2d75b5987> listController = openList();
        Podcast_1582770721_e2d75b5987 list = listController.get();
        AudioService audio = service(AudioService.class);
        AudioCacheService cache = service(AudioCacheService.class);
        rowMenu(list, 0, DOWNLOAD);
        // Only the looper runs here, not pump, so the service has not yet handled the download
        // intent and the row still reads "Queued".
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Queued", text(row(list, 0), R.id.row_status));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.row_progress).getVisibility());
        await("downloaded", () -> text(row(list, 0), R.id.row_status).equals("Downloaded"));
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.row_progress).getVisibility());
        File file0 = new File(cache.getFilePath(uri(0)));
        assertTrue(file0.isFile());
        rowMenu(list, 0, PLAY);
        await("the download playing", audio::isPlaying);
        // A downloaded episode plays from its cache file path and is not streamed.
        assertEquals(DataSource.toDataSource(file0.getPath()), playing());
        assertFalse(audio.isStreaming());
        AppStartTest.screenshot(list, "podcast_list");

        // DOWNLOAD_AND_PLAY finishes only when row 1 is both cached and playing, and the source is
        // then its cache file.
        rowMenu(list, 1, DOWNLOAD_AND_PLAY);
        await("episode 2 downloaded and playing", () -> audio.isPlaying() && audio.currentTrackIndex == 1
                && cache.isCached(uri(1)));
        assertEquals(DataSource.toDataSource(cache.getFilePath(uri(1))), playing());
        list.findViewById(R.id.stop).performClick();

        row(list, 2).performClick();
        ActivityController<Podcast_1582770721_e2d75b5987_Episode> episodeController =
                openEpisode(shadowOf(list).getNextStartedActivity());
        Podcast_1582770721_e2d75b5987_Episode episode = episodeController.get();
        // Recording starts before the download, so no progress text can be missed.
        List<String> shown = shown((TextView) episode.findViewById(R.id.status_text));
        shadowOf(episode).clickMenuItem(R.id.download);
        // The pattern matches the stall at 2 of 3 MB caused by the slow handler.
        await("download progress", () -> shown.stream().anyMatch(t -> t.matches("Downloading 2.* MB of 3.* MB")));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.download_progress).getVisibility());
        assertEquals("Downloading…", text(row(list, 2), R.id.row_status));
        // The cancel is handled first, then the latch is released. The remaining bytes reach a
        // download that has already been cancelled, and the file must not end up cached.
        shadowOf(episode).clickMenuItem(R.id.cancel_download);
        pump();
        slowRest.countDown();
        await("cancelled", () -> text(episode, R.id.status_text).equals("Cancelled"));
        assertEquals(View.GONE, episode.findViewById(R.id.download_progress).getVisibility());
        assertFalse(cache.isCached(uri(2)));

        // Leave both screens, let the cache be saved, start again with no network.
        episodeController.pause().stop().destroy();
        listController.pause().stop().destroy();
        await("the cache saved", () -> !cacheSaves.isEmpty());
        newProcess();
        // With no active network, the relaunched list can show row 0 as downloaded only from state
        // saved before newProcess.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Podcast_1582770721_e2d75b5987 again = openList().get();
        await("still downloaded", () -> text(row(again, 0), R.id.row_status).equals("Downloaded"));
        rowMenu(again, 0, DELETE);
        // Deletion completes asynchronously, so the wait is on the toast before checking that the
        // file is gone.
        await("deleted", () -> app.getString(R.string.downloaded_file_deleted).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(file0.exists());
    }

    @Test
    public void rowTapAndGoToCurrentTrackOpenTheEpisode() throws Exception {
        // Removes every duration tag from the feed before the list loads it.
        Files.write(feedFile.toPath(), new String(Files.readAllBytes(feedFile.toPath()), StandardCharsets.UTF_8)
                .replace("<itunes:duration>0:02</itunes:duration>", "").getBytes(StandardCharsets.UTF_8));
        Podcast_1582770721_e2d75b5987 list = openList().get();
        // An episode the feed gives no duration opens at the place it was left.
        service(AudioCacheService.class).setProgress(uri(0), 1500);
        row(list, 0).performClick();
        Podcast_1582770721_e2d75b5987_Episode left = openEpisode(shadowOf(list).getNextStartedActivity()).get();
        assertEquals(1500, ((SeekBar) left.findViewById(R.id.seekbar)).getProgress());

        row(list, 1).performClick();
        Podcast_1582770721_e2d75b5987_Episode episode = openEpisode(shadowOf(list).getNextStartedActivity()).get();
        assertEquals("Episode 2: B", text(episode, R.id.title_text));
        // The track text is the 1-based position of the episode in the list, out of its size.
        assertEquals("2 of 3", text(episode, R.id.track_text));
        assertTrue(text(episode, R.id.date_text), text(episode, R.id.date_text).contains("2020"));
        assertEquals("Two seconds of 494 Hz.", text(episode, R.id.description_text));
        assertEquals("0:02", text(episode, R.id.time_total));
        episode.findViewById(R.id.play).performClick();
        await("playing", () -> service(AudioService.class).isPlaying());
        assertEquals("Playing", text(episode, R.id.status_text));
        AppStartTest.screenshot(episode, "podcast_episode");

        // Playback moves to track 0 while the episode screen still shows track 1.
        rowMenu(list, 0, STREAM);
        await("the first episode playing", () -> service(AudioService.class).currentTrackIndex == 0);
        // On the episode screen, this item updates the same activity to the playing track. On the
        // list, the same item starts a new episode activity, which is captured below.
        shadowOf(episode).clickMenuItem(R.id.goto_current_track);
        assertEquals("Episode 3: D", text(episode, R.id.title_text));
        assertEquals("1 of 3", text(episode, R.id.track_text));
        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        Podcast_1582770721_e2d75b5987_Episode current = openEpisode(shadowOf(list).getNextStartedActivity()).get();
        assertEquals("Episode 3: D", text(current, R.id.title_text));
        assertEquals("1 of 3", text(current, R.id.track_text));
    }

    @Test
    public void episodesAreSharedAndThePlayerTypeSettingChangesWhatPlayDoes() throws Exception {
        // A feed may date an episode in a form the app does not read; it is shared without it.
        Files.write(feedFile.toPath(), new String(Files.readAllBytes(feedFile.toPath()), StandardCharsets.UTF_8)
                .replace("Wed, 03 Jun 2020 08:00:00 GMT", "2020-06-03").getBytes(StandardCharsets.UTF_8));
        Podcast_1582770721_e2d75b5987 list = openList().get();
        rowMenu(list, 0, SHARE);
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text names the episode, followed by a bracketed part and the episode URI.
        assertTrue(text, text.startsWith("Listening to Episode 3: D (") && text.endsWith(") " + uri(0)));

        row(list, 1).performClick();
        ActivityController<Podcast_1582770721_e2d75b5987_Episode> controller =
                openEpisode(shadowOf(list).getNextStartedActivity());
        Podcast_1582770721_e2d75b5987_Episode episode = controller.get();
        shadowOf(episode).clickMenuItem(R.id.share);
        text = shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Listening to Episode 2: B (") && text.endsWith(") " + uri(1)));

        shadowOf(episode).clickMenuItem(R.id.preferences);
        Intent settings = shadowOf(episode).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), settings.getComponent().getClassName());
        PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class, settings).setup().get();
        AndromoPreferencesFragment fragment = (AndromoPreferencesFragment)
                preferences.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The player type setting defaults to STREAM. Switching it to DOWNLOAD makes play download
        // the episode instead of playing it.
        ListPreference playerType = (ListPreference) fragment.findPreference("player_type");
        assertEquals("STREAM", playerType.getValue());
        playerType.setValue("DOWNLOAD");
        // Cycles the episode screen through restart, start and resume, as when returning from
        // settings, so the screen picks up the changed setting.
        controller.pause().stop().restart().start().resume();
        pump();
        episode.findViewById(R.id.play).performClick();
        AudioCacheService cache = service(AudioCacheService.class);
        await("downloaded instead of played", () -> cache.isCached(uri(1)));
        assertFalse(service(AudioService.class).isPlaying());
        assertEquals("Downloaded", text(episode, R.id.status_text));

        File file = new File(cache.getFilePath(uri(1)));
        assertTrue(file.isFile());
        // Delete is offered in the options menu once the episode is cached.
        assertTrue(shadowOf(episode).getOptionsMenu().findItem(R.id.delete).isVisible());
        shadowOf(episode).clickMenuItem(R.id.delete);
        await("deleted", () -> !file.exists());
        assertEquals("Deleted", text(episode, R.id.status_text));
    }

    @Test
    public void shuffleAndRepeatIndicatorsChangeAndShowTheMode() throws Exception {
        Podcast_1582770721_e2d75b5987 list = openList().get();
        AudioService audio = service(AudioService.class);
        rowMenu(list, 0, STREAM);
        await("playing", audio::isPlaying);
        View repeat = list.findViewById(R.id.indicator_repeat);
        // Starting from repeat off, each click on the indicator steps to the next mode in this
        // order and shows the matching toast.
        String[] shownRepeat = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            repeat.performClick();
            assertEquals(modes[i], audio.getRepeatMode());
            assertEquals(shownRepeat[i], ShadowToast.getTextOfLatestToast());
        }
        View shuffle = list.findViewById(R.id.indicator_shuffle);
        shuffle.performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        shuffle.performClick();
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        // The menu items set the modes directly rather than stepping through them.
        shadowOf(list).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
    }
}

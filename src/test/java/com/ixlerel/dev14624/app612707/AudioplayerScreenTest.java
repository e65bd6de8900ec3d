/*
 * Runs the audio player activity end to end under Robolectric. The screen binds the real
 * AudioService wired up in setUp and starts its playlist manager, and pump() turns every service
 * the app starts into a real start command before advancing the main looper. Two local HTTP
 * servers on ports 18089 and 18090 live for the whole class and serve the podcast feed and the
 * station. Tests click views, rows and menu items, then await conditions that worker threads
 * settle. tearDown clears the static playlist state so each test starts without one.
 */
package com.ixlerel.dev14624.app612707;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.ColorFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import feedserver.FeedServer;
import stationserver.StationServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The audio player screen run as a user runs it: the activity through Robolectric, the real
 * AudioService it binds and starts, its PlaylistManager expanding the list (three asset tones,
 * the stand-in station, the stand-in podcast feed's three episodes), MediaPlayer's shadow given
 * each source. Every service the screen starts is started for real by pump().
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class AudioplayerScreenTest {

    /**
     * Asset order is row order: rows 0 to 2 are Tone A, C and E.
     */
    private static final String[] TONES = {"audio/tone_a.wav", "audio/tone_c.wav", "audio/tone_e.wav"};

    /** The stand-in servers live as long as the class: their port is not free again at once. */
    @ClassRule
    public static final TemporaryFolder feedFolder = new TemporaryFolder();
    /**
     * Started once for the class on fixed ports. The episode URLs registered in setUp point at
     * port 18089, so the two must agree.
     */
    private static HttpServer feed;
    private static HttpServer station;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class name, so every later start of the same class reaches the
     * same instance. AudioService is put here first so the bound service and the started service
     * are one object.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private ServiceController<AudioService> audio;
    private ActivityController<Audioplayer_1582770685_4b50484168> controller;
    private Audioplayer_1582770685_4b50484168 activity;

    @Before
    public void setUp() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String tone : TONES) {
            // 5000 ms per tone gives the "0:05" total and a seek bar max of 5000. The 100 ms
            // prepare is why pump(200) follows each play.
            ShadowMediaPlayer.addMediaInfo(asset(tone), new MediaInfo(5000, 100));
        }
        // The station's source is the app's own URL resource, 30 s long; the episodes below last 2
        // s each.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.getString(R.string.audio_station_url)),
                new MediaInfo(30000, 100));
        for (int i = 1; i <= 3; i++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(
                    "http://127.0.0.1:18089/episodes/episode" + i + ".wav"), new MediaInfo(2000, 100));
        }
        // Robolectric binds no service by itself: the screen's bind gets the real AudioService.
        audio = Robolectric.buildService(AudioService.class).create();
        services.put(AudioService.class.getName(), audio);
        // Any bind to AudioService gets this binder, so the activity's connection and audio.get()
        // see the same instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.get().onBind(new Intent()));
    }

    @BeforeClass
    public static void startServers() throws Exception {
        // The feed is copied into the temporary folder so the refresh test can rewrite it without
        // touching the file under stubs. The relative path resolves against the working directory.
        Files.copy(new File("stubs/feedserver/feed.xml").toPath(), feedFile().toPath());
        feed = FeedServer.start(18089, feedFolder.getRoot());
        station = StationServer.start(18090);
    }

    @AfterClass
    public static void stopServers() {
        // stop(0) closes each server without waiting for exchanges still in progress.
        feed.stop(0);
        station.stop(0);
    }

    private static File feedFile() {
        return new File(feedFolder.getRoot(), "feed.xml");
    }

    @After
    public void tearDown() {
        // The local broadcast manager outlives the test: the screen leaves it as a user leaves.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // The service is destroyed after the activity so the screen unbinds first. The statics are
        // cleared because they would otherwise hand the next test this test's playlist.
        audio.destroy();
        DataSource.reset();
        AudioService.managedPlaylist = null;
        Audioplayer_1582770685_4b50484168_PlaylistManager.setCurrentPlaylist(null);
    }

    private DataSource asset(String name) throws Exception {
        // try-with-resources closes the descriptor, but the DataSource key is built from the
        // offset before that, so it stays usable for matching.
        try (AssetFileDescriptor afd = app.getAssets().openFd(name)) {
            return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
    }

    /** Starts what the app started on the real services, then runs the main looper. */
    private void pump(long millis) {
        Intent started;
        // Re-polled until empty, so services started while another handles its command are
        // delivered in the same call.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            String name = started.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            // A service class seen for the first time is built by reflection with its first intent
            // and kept in the map. A class name that does not load fails the test.
            if (service == null) {
                try {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), started).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                services.put(name, service);
            }
            // Every intent, including the first one, is delivered here, because create() does not
            // call onStartCommand.
            service.withIntent(started).startCommand(0, 1);
        }
        // The looper is advanced only after all starts, so callbacks those commands posted run in
        // this idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits for worker threads (playlist manager, info tasks, ringtone service). */
    private void await(String what, BooleanSupplier condition) throws InterruptedException {
        // 1000 rounds of pump(0) and a 10 ms sleep, about 10 s of real time. Each round pumps, so
        // work handed back to the main looper or to new services keeps moving while the threads
        // finish.
        for (int i = 0; i < 1000; i++) {
            pump(0);
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("waited in vain for " + what);
    }

    private void launch() throws InterruptedException {
        launch(new Intent(app, Audioplayer_1582770685_4b50484168.class));
    }

    private void launch(Intent intent) throws InterruptedException {
        // setup() takes the activity through create, start, resume and visible. The list is then
        // awaited at 7 rows: three tones, the station and three episodes.
        controller = Robolectric.buildActivity(Audioplayer_1582770685_4b50484168.class, intent).setup();
        activity = controller.get();
        await("the list", () -> list().getAdapter() != null && list().getAdapter().getItemCount() == 7);
        // One more pump runs anything the final list update posted or started.
        pump(0);
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private View row(int position) {
        // Only a row that is laid out has a view holder. For any other position
        // findViewHolderForAdapterPosition gives null and this throws, and the fixed screen
        // qualifiers on the class decide how many rows are laid out.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        pump(0);
    }

    /** Long-presses the row and picks the entry of its context menu, as a user does. */
    private void rowMenu(int position, int entryResId) {
        // The long press opens the context menu as a framework AlertDialog. Its entries are
        // matched by title, so a missing entry fails with the wanted string.
        row(position).performLongClick();
        ListView entries = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String wanted = app.getString(entryResId);
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if (wanted.equals(String.valueOf(((MenuItem) entries.getAdapter().getItem(i)).getTitle()))) {
                entries.performItemClick(null, i, i);
                pump(0);
                return;
            }
        }
        throw new AssertionError("no " + wanted + " in the row menu");
    }

    private MenuItem toolbarItem(int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    @Test
    public void listShowsTheTracksAndAutoPlayTrackPlaysOne() throws Exception {
        // AutoPlayTrack 1 makes the screen play the second row, Tone C, and pump(200) below covers
        // its 100 ms prepare.
        launch(new Intent(app, Audioplayer_1582770685_4b50484168.class).putExtra("AutoPlayTrack", 1));
        assertEquals("Tone A", rowTitle(0));
        assertEquals("Stand-in Radio", rowTitle(3));
        assertEquals("Episode 3: D", rowTitle(4));
        // The refresh item's action view is expanded while the list loads, so collapsed means the
        // load finished.
        assertFalse("the refresh spinner stops", toolbarItem(R.id.refresh).isActionViewExpanded());
        pump(200);
        assertTrue(audio.get().isPlaying());
        assertEquals("Tone C", audio.get().getCurrentItem().title);
        assertEquals("Tone C", text(R.id.track_title));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_now_playing).getVisibility());
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.row_now_playing).getVisibility());
        AppStartTest.screenshot(activity, "audioplayer");
    }

    @Test
    public void playsPausesStopsSkipsAndSeeksWithTheControlsFollowing() throws Exception {
        launch();
        row(0).performClick();
        pump(200);
        AudioService service = audio.get();
        assertTrue(service.isPlaying());
        assertEquals("Tone A", text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(5000, seekBar.getMax());
        // Calling the listener with fromUser true acts as a drag to 600 ms, and the service
        // position is checked within 20 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
        pump(0);
        assertEquals(600, service.getCurrentPosition(), 20);
        // 600 ms plus a second of play is about 1600 ms, so the bar is past 1500 and the time
        // reads 0:01.
        pump(1000);
        assertTrue("the bar follows the playing track", seekBar.getProgress() >= 1500);
        assertEquals("0:01", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        View time = activity.findViewById(R.id.time_current);
        int shown = time.getVisibility();
        // The paused time blinks: after 500 ms its visibility differs, after another 500 ms it is
        // back, and PLAY makes it visible again.
        pump(500);
        assertTrue("the time blinks while paused", time.getVisibility() != shown);
        pump(500);
        assertEquals(shown, time.getVisibility());

        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());
        click(R.id.next);
        pump(200);
        assertEquals("Tone C", service.getCurrentItem().title);
        assertEquals("Tone C", text(R.id.track_title));
        click(R.id.prev);
        pump(200);
        assertEquals("Tone A", service.getCurrentItem().title);

        // STOP resets the bar to 0 and the time to 0:00 and brings back the play button.
        click(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(0, seekBar.getProgress());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    private ColorFilter tint(int id) {
        return ((ImageView) activity.findViewById(id)).getColorFilter();
    }

    @Test
    public void shuffleTogglesAndRepeatCyclesFromIndicatorsAndMenuAndAreKept() throws Exception {
        launch();
        // The play button's tint serves as the on colour and the idle shuffle indicator's as the
        // off colour. The two must differ for the checks below to mean anything.
        ColorFilter on = tint(R.id.play);
        ColorFilter off = tint(R.id.indicator_shuffle);
        assertFalse(on.equals(off));
        assertEquals(off, tint(R.id.indicator_repeat));
        // The private preferences file where the screen keeps its playlist mode; shuffle shows
        // there as SHUFFLE under PLAYLIST_MODE.
        SharedPreferences modes = app.getSharedPreferences("com.ixlerel.dev14624.app612707.AudioActivity", 0);

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        assertEquals(on, tint(R.id.indicator_shuffle));
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(off, tint(R.id.indicator_shuffle));
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(on, tint(R.id.indicator_shuffle));

        row(0).performClick();
        pump(200);
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        String[] cycle = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        // Each tap moves repeat one step through ONE_TRACK, ALL_TRACKS, OFF, with a toast per step
        // and the indicator lit for the first two.
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(cycle[i], audio.get().getRepeatMode().name());
            assertEquals(i < 2 ? on : off, tint(R.id.indicator_repeat));
        }
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getRepeatMode());

        // A new activity instance must show both modes again, on its indicators and as checked
        // menu items. onPrepareOptionsMenu is called so the checks reflect them.
        controller.pause().stop().destroy();
        controller = null;
        launch();
        assertEquals(on, tint(R.id.indicator_shuffle));
        assertEquals(on, tint(R.id.indicator_repeat));
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void sharesWhatIsPlayingAndOneTrack() throws Exception {
        launch();
        row(0).performClick();
        pump(200);
        // With Tone A playing, the toolbar's share sends plain text naming it. A row's share below
        // names that row's episode and ends with its URL.
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Listening to Tone A", share.getStringExtra(Intent.EXTRA_TEXT));

        rowMenu(4, R.string.audio_context_menu_share);
        share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Listening to Episode 3: D"));
        assertTrue(text, text.endsWith(" http://127.0.0.1:18089/episodes/episode3.wav"));
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarmAfterThePermissionSteps() throws Exception {
        launch();
        // Storage is mounted and writing settings is refused, so the first ringtone request goes
        // through the confirmation and then the write-settings screen for this package.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowAppOpsManager appOps = shadowOf(app.getSystemService(AppOpsManager.class));
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);

        rowMenu(0, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump(0);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // The op is allowed before the result comes back, so the screen can go on, and no storage
        // permission is asked for.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // Android 13 and later never grant storage; the sound goes through MediaStore without it.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        int[] entries = {0, R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        String[] names = {"ringtone", "notification sound", "alarm sound"};
        ContentResolver resolver = app.getContentResolver();
        // Round 0 reuses the ringtone request already under way, while rounds 1 and 2 ask from
        // rows 1 and 2. The insert count is taken first so the new MediaStore insert is found by
        // index, and "ACE".charAt(i) names the row's tone in the expected toast.
        for (int i = 0; i < 3; i++) {
            int inserted = shadowOf(resolver).getInsertStatements().size();
            if (i > 0) {
                rowMenu(i, entries[i]);
            }
            String toast = "Tone " + "ACE".charAt(i) + " is now your " + names[i];
            await(toast, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
            ShadowContentResolver.InsertStatement insert = shadowOf(resolver).getInsertStatements().get(inserted);
            assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, insert.getUri());
            assertEquals(Boolean.TRUE, insert.getContentValues().getAsBoolean(flags[i]));
            // The default sound of that type must then point into external audio content.
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            assertNotNull(sound);
            assertTrue(sound.toString(), sound.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
        }
    }

    @Test
    public void showsTrackInfoOfAnAssetAndAStationAndTellsWhenItFailsOrThereIsNone() throws Exception {
        // Tone A gets title, artist and year, Tone C makes the retriever throw, and Tone E has no
        // metadata, giving the three outcomes checked below.
        DataSource toneA = asset(TONES[0]);
        ShadowMediaMetadataRetriever.addMetadata(toneA, MediaMetadataRetriever.METADATA_KEY_TITLE, "A 440");
        ShadowMediaMetadataRetriever.addMetadata(toneA, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tuning Fork");
        ShadowMediaMetadataRetriever.addMetadata(toneA, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addException(asset(TONES[1]), new IllegalArgumentException("unreadable"));
        launch();

        rowMenu(0, R.string.audio_context_menu_track_info);
        await("the info dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("A 440", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Tuning Fork", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("1999", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        // The album, given no tag, is hidden.
        assertEquals("One second of 440 Hz.", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump(0);
        assertFalse(info.isShowing());

        rowMenu(1, R.string.audio_context_menu_track_info);
        await("the failure message", () -> "Unable to get the track info".equals(ShadowToast.getTextOfLatestToast()));
        // The last managed dialog shown is id 3, and it is gone again once the failure toast
        // appears.
        assertEquals(Integer.valueOf(3), shadowOf(activity).getLastShownDialogId());
        assertNull("the spinner is removed", shadowOf(activity).getDialogById(3));

        // Tone E has no tags: the screen says so, and the spinner goes too.
        rowMenu(2, R.string.audio_context_menu_track_info);
        await("the no-metadata message", () -> "No track info available".equals(ShadowToast.getTextOfLatestToast()));
        assertNull("the spinner is removed", shadowOf(activity).getDialogById(3));

        // Robolectric prepares a managed dialog only when it makes it (and removeDialog does not
        // dismiss), so the station's info is asked for on a new screen.
        controller.pause().stop().destroy();
        controller = null;
        launch();
        // The station's dialog shows a two-line title and a status block whose start and end are
        // checked, leaving the middle free.
        rowMenu(3, R.string.audio_context_menu_track_info);
        await("the station's info", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        info = ShadowDialog.getLatestDialog();
        assertEquals("Stand-in Radio\n\nStand-in Song", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        String status = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(status, status.startsWith("Station is online\nListeners: 3 (2 unique)\nPeak listeners: 7"));
        assertTrue(status, status.endsWith("Bitrate: 128 kbps"));
    }

    @Test
    public void refreshExpandsTheListAgainAndTheSpinnerStops() throws Exception {
        launch();
        row(1).performClick();
        pump(200);
        // The feed has gained an episode since the list was made.
        byte[] xml = Files.readAllBytes(feedFile().toPath());
        // The original bytes are kept so the finally block puts the shared feed back, because
        // later tests expect seven rows. One item is appended just before the channel closes, in
        // the form of the feed's own items.
        Files.write(feedFile().toPath(), new String(xml, StandardCharsets.UTF_8).replace("</channel>",
                "<item><title>Episode 0: F</title><enclosure url=\"${base}/episodes/episode0.wav\" type=\"audio/wav\"/>"
                        + "</item></channel>").getBytes(StandardCharsets.UTF_8));
        try {

            MenuItem refresh = toolbarItem(R.id.refresh);
            shadowOf(activity).clickMenuItem(R.id.refresh);
            // While the refresh runs, its action view is expanded. The list then grows to 8 rows
            // with the new item last, at index 7, and the item collapses.
            assertTrue(refresh.isActionViewExpanded());
            await("the new list", () -> list().getAdapter().getItemCount() == 8);
            assertFalse(refresh.isActionViewExpanded());
            assertEquals("Episode 0: F", ((AudioItem) ((AudioListAdapter) list().getAdapter()).getItem(7)).title);

            // A refresh that finds nothing new leaves the service on the track it plays.
            shadowOf(activity).clickMenuItem(R.id.refresh);
            await("the same list again", () -> !refresh.isActionViewExpanded());
            // Row 1 was playing before both refreshes, so the playlist index must still be 1.
            assertEquals(1, audio.get().getPlaylist().getCurrentIndex());
        } finally {
            Files.write(feedFile().toPath(), xml);
        }
    }
}

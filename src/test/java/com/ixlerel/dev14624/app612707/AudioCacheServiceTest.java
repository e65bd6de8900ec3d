/*
 * Integration tests of the download cache on Robolectric, against a real HTTP server on a free
 * localhost port. setUp resets the local broadcast singleton and the static cache maps, starts the
 * server with its test paths, records every cache and downloader broadcast, and starts the cache
 * service. Tests drive the service directly or by intents; await loops deliver any started service
 * intents and idle the main looper until a condition holds. Checks cover the recorded broadcasts,
 * the order of statuses per uri, files on disk, the download notification and the foreground
 * state.
 */
package com.ixlerel.dev14624.app612707;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.ixlerel.dev14624.app612707.CacheItem.Status;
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
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService with FileDownloader and the loader, saver and updater services, against an
 * HTTP server on localhost. Services the code starts are created and handed their intents the
 * way the system does; IntentService work runs on its own worker thread.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.ixlerel.dev14624.app612707.";
    private static final String OLD_FILE = "Podcast_1582770721_e2d75b5987_cache.dat";
    private static final int MIB = 1024 * 1024;
    /**
     * 5 MiB plus 123 bytes, so the expected progress reports are 2 MiB, 4 MiB and then the full
     * 5243003 bytes, the last not a whole step.
     */
    private static final byte[] AUDIO = body(5 * MIB + 123);
    /**
     * 3 MiB: the slow answer sends 2 MiB, which is one progress report, and then waits.
     */
    private static final byte[] SLOW = body(3 * MIB);

    /**
     * Copy-on-write, so received() can iterate over the list while a receiver adds to it.
     */
    private final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    /**
     * Keeps one instance per service class, as the system keeps a started service alive between
     * start commands.
     */
    private final Map<Class<?>, Service> started = new HashMap<>();
    /**
     * Counted down by the test to let the slow answer finish, and again in tearDown so that no
     * server thread stays blocked.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Counted down to make the broken answer fail, and again in tearDown for the same reason.
     */
    private final CountDownLatch breakOff = new CountDownLatch(1);
    /**
     * Written on a server thread and read on the test thread, hence volatile; it holds the Accept
     * header of the latest request.
     */
    private volatile String acceptHeader;
    private HttpServer server;
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * One counter gives every onStartCommand call, to any service, a new start id.
     */
    private int startId;

    private static byte[] body(int size) {
        final byte[] bytes = new byte[size];
        // A fixed byte pattern, so any missing, repeated or reordered chunk changes the file and
        // fails assertArrayEquals.
        for (int i = 0; i < size; i++) bytes[i] = (byte) (i * 31 + i / 7);
        return bytes;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // LocalBroadcastManager is a static singleton: a fresh one per test, like a fresh process.
        final Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // With the static field null, the next getInstance builds a manager for this test's
        // application.
        instance.set(null, null);
        // Port 0 lets the system pick a free port, which url() reads back; a backlog of 0 means
        // the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            if (path.equals("/page.mp3")) {
                // An HTML content type with status 200, which the service is expected to report as
                // an error naming "text/html".
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, 5);
                exchange.getResponseBody().write("<p>x</p>".getBytes(), 0, 5);
            } else if (path.equals("/audio.mp3") || path.equals("/slow.mp3")) {
                final byte[] data = path.equals("/audio.mp3") ? AUDIO : SLOW;
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, data.length);
                final OutputStream out = exchange.getResponseBody();
                // The slow answer stops after one progress step until the test releases it.
                final int first = data == SLOW ? 2 * MIB : data.length;
                out.write(data, 0, first);
                out.flush();
                try {
                    if (data == SLOW) release.await();
                } catch (InterruptedException ignored) {
                }
                out.write(data, first, data.length - first);
            } else if (path.equals("/broken.mp3")) {
                // 2 MiB, then the connection breaks off when the test says so.
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // A length of 0 makes the server send the body chunked, so the client gets no
                // total size in advance.
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(SLOW, 0, 2 * MIB);
                exchange.getResponseBody().flush();
                try {
                    breakOff.await();
                } catch (InterruptedException ignored) {
                }
                // The handler ends with an exception instead of closing the exchange, so the
                // client sees the body break off.
                throw new IOException("broken off");
            } else {
                // A length of -1 sends no body.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        // A cached pool runs each exchange on its own thread, so a blocked slow or broken answer
        // does not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();

        final IntentFilter filter = new IntentFilter();
        // The recorder hears every cache broadcast and the downloader's progress; received()
        // filters them later by action suffix and extra.
        for (String action : new String[]{"ALREADY_IN_CACHE", "ERROR", "LOADED", "DELETED", "DOWNLOADED",
                "STATUS_CHANGE", "DOWNLOADING", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The table of cache maps is static and outlives a test.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap(OLD_FILE, null);
        startCacheService();
    }

    @After
    public void tearDown() {
        // The latches are released before the server stops with no delay, so that no handler
        // thread is left waiting.
        controller.destroy();
        release.countDown();
        breakOff.countDown();
        server.stop(0);
    }

    private void startCacheService() {
        // Only create() runs here; the START intent is handed over by hand.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        start(new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class));
    }

    private void start(Intent intent) {
        // Calls onStartCommand directly, the way the system delivers a startService intent.
        service.onStartCommand(intent, 0, ++startId);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    // Hands every service intent started so far to its service, created once like the system does.
    @SuppressWarnings("unchecked")
    private void pump() throws Exception {
        Intent intent;
        // Robolectric only records startService calls; each one is taken off the queue and
        // delivered here, and a service started during a delivery is handled within the same loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            final Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Service target = started.get(cls);
            if (target == null) {
                // create() runs onCreate once, for the first intent of that class.
                target = Robolectric.buildService(cls).create().get();
                started.put(cls, target);
            }
            target.onStartCommand(intent, 0, ++startId);
        }
    }

    private void await(String what, BooleanSupplier done) throws Exception {
        // Polls every 5 ms for up to 15 s. Each turn delivers started services and runs
        // main-looper work, where broadcasts and posted results land; a timeout fails the test
        // with the name of what was awaited.
        final long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            pump();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    private List<Intent> received(String action, String extra, String value) {
        final List<Intent> list = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Matches by action suffix, so "ERROR" and "AudioCache.broadcast.ERROR" both work.
            // With a null extra every intent of the action counts; otherwise value must be
            // non-null and equal the named string extra.
            if (intent.getAction().endsWith(action) && (extra == null || value.equals(intent.getStringExtra(P + "extra." + extra)))) {
                list.add(intent);
            }
        }
        return list;
    }

    /**
     * The statuses broadcast for one uri, in the order they arrived, e.g. QUEUED, DOWNLOADING,
     * DOWNLOADED.
     */
    private List<String> statuses(String uri) {
        final List<String> list = new ArrayList<>();
        for (Intent intent : received("STATUS_CHANGE", "FILE", uri)) list.add(intent.getStringExtra(P + "extra.STATUS"));
        return list;
    }

    private void download(String uri) throws Exception {
        start(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri));
        // Waits for exactly one DOWNLOADED for the uri, so it suits only a uri with no earlier
        // DOWNLOADED broadcast.
        await("DOWNLOADED " + uri, () -> received("AudioCache.broadcast.DOWNLOADED", "FROM_URI", uri).size() == 1);
    }

    @Test
    public void downloadsIntoTheCacheWithProgress() throws Exception {
        final String uri = url("/audio.mp3");
        download(uri);

        final File file = new File(service.getFilePath(uri));
        assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        // Once the download is done only the final file remains, not the temporary one.
        assertFalse(new File(service.getTempPath(uri)).exists());
        assertEquals(file.getPath(), received("AudioCache.broadcast.DOWNLOADED", null, null).get(0).getStringExtra(P + "extra.TO_PATH"));
        // The request asked the server for audio types only.
        assertEquals("audio/*", acceptHeader);
        final List<Long> progress = new ArrayList<>();
        for (Intent intent : received("FileDownloader.broadcast.PROGRESS", "FROM_URI", uri)) {
            progress.add(intent.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
            assertEquals(AUDIO.length, intent.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        }
        // Every report also carries the full Content-Length as its total, checked in the loop
        // above.
        assertEquals(List.of(2L * MIB, 4L * MIB, (long) AUDIO.length), progress);
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        assertTrue(service.isCached(uri));
        // The service leaves the foreground once no download is running.
        assertTrue(shadowOf(service).isForegroundStopped());

        // Asking again for a cached file answers at once and takes no foreground hold.
        assertTrue(service.download(uri, false));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received("ALREADY_IN_CACHE", "FROM_URI", uri).size());
        assertEquals(Status.READY, service.getStatus(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadAndPlayFiresItsPendingIntentOnce() throws Exception {
        final String uri = url("/audio.mp3");
        // An immutable broadcast PendingIntent stands in for the play action; Robolectric records
        // each time it is sent.
        final PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        service.startDownload(uri, false, true, play);
        await("DOWNLOADED", () -> received("AudioCache.broadcast.DOWNLOADED", "FROM_URI", uri).size() == 1);
        shadowOf(Looper.getMainLooper()).idle();

        int plays = 0;
        // Counting every sent broadcast with that action checks that it fired once, not once per
        // progress or status step.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("test.PLAY".equals(intent.getAction())) plays++;
        }
        assertEquals(1, plays);
    }

    @Test
    public void cancelStopsTheRunningAndAQueuedDownloadOnce() throws Exception {
        final String slow = url("/slow.mp3");
        final String queued = url("/audio.mp3");
        service.download(slow, false);
        // Queues behind the slow download, which stalls after 2 MiB.
        service.download(queued, false);
        await("first progress", () -> received("FileDownloader.broadcast.PROGRESS", "FROM_URI", slow).size() == 1);
        final Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
        // The notification is expected to show the slow download as 2 MiB of 3 MiB.
        assertEquals(2 * MIB, notification.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(SLOW.length, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        // Cancels the queued download first, then the running one, and frees the server only
        // afterwards; neither may end up reported as an error.
        service.cancelDownload(queued);
        service.cancelDownload(slow);
        // Delivers any service intents the cancels started.
        pump();
        release.countDown();
        // The worker reaches the queued download only after the running one has stopped.
        await("queued cancelled", () -> statuses(queued).contains("CANCELLED"));
        shadowOf(Looper.getMainLooper()).idle();

        // The queued download never reached DOWNLOADING; the running one ends CANCELLED, with
        // neither its final nor its temporary file left behind.
        assertEquals(List.of("QUEUED", "CANCELLED"), statuses(queued));
        assertEquals(List.of("QUEUED", "DOWNLOADING", "CANCELLED"), statuses(slow));
        assertTrue(received("AudioCache.broadcast.ERROR", null, null).isEmpty());
        assertFalse(new File(service.getFilePath(slow)).exists());
        assertFalse(new File(service.getTempPath(slow)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());

        // The downloader goes on with later downloads.
        download(queued);
        assertEquals(Status.DOWNLOADED, service.getStatus(queued));

        // A cancelled download whose connection then breaks is told as cancelled, not as an error.
        final String broken = url("/broken.mp3");
        service.download(broken, false);
        await("progress", () -> received("FileDownloader.broadcast.PROGRESS", "FROM_URI", broken).size() == 1);
        service.cancelDownload(broken);
        pump();
        // The connection breaks only after the cancel has been handled.
        breakOff.countDown();
        await("broken cancelled", () -> statuses(broken).contains("CANCELLED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(received("AudioCache.broadcast.ERROR", null, null).isEmpty());

        // A download left DOWNLOADING by a process that died can be cancelled, and so asked for again.
        final String left = url("/left.mp3");
        // A map saved with the uri stuck in DOWNLOADING is written to disk, and switching to that
        // file loads it.
        final AudioCacheMap saved = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        saved.setStatus(left, Status.DOWNLOADING);
        AudioCacheSaver.write(app, "left.dat", saved);
        service.switchFile("left.dat");
        await("LOADED", () -> received("AudioCache.broadcast.LOADED", "FILENAME", "left.dat").size() == 1);
        assertEquals(Status.DOWNLOADING, service.getStatus(left));
        // No download is running for the uri, yet cancel still moves it to CANCELLED.
        service.cancelDownload(left);
        pump();
        assertEquals(Status.CANCELLED, service.getStatus(left));
    }

    @Test
    public void deleteRemovesTheFileAndBroadcastsDeleted() throws Exception {
        final String uri = url("/audio.mp3");
        download(uri);
        final String path = service.getFilePath(uri);

        // Deletion by intent; the DELETED broadcast carries the removed path.
        start(new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri));
        await("DELETED", () -> received("DELETED", "FROM_URI", uri).size() == 1);

        assertEquals(path, received("DELETED", null, null).get(0).getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
        // A deleted uri is expected to read as READY again.
        assertEquals(Status.READY, service.getStatus(uri));

        // The service may be gone before the file is: the delete still ends quietly.
        service.download(uri, false);
        await("DOWNLOADED again", () -> received("AudioCache.broadcast.DOWNLOADED", "FROM_URI", uri).size() == 2);
        assertTrue(new File(path).exists());
        service.deleteCachedFile(uri);
        // Destroying right after the delete call leaves the deletion to finish with no service
        // running.
        controller.destroy();
        await("the file to go", () -> !new File(path).exists());
        // The short sleep and the idle let late results reach the main looper before a new service
        // starts.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        // A fresh service is started so that tearDown has a live controller to destroy.
        startCacheService();
    }

    @Test
    public void httpErrorAndHtmlAnswerGiveErrorWithTheMessage() throws Exception {
        // Each pair is a path and a text the error message must contain: the 404 status for a
        // missing file, the content type for an HTML page.
        for (String[] test : new String[][]{{"/missing.mp3", "404"}, {"/page.mp3", "text/html"}}) {
            final String uri = url(test[0]);
            service.download(uri, false);
            await("ERROR " + uri, () -> received("AudioCache.broadcast.ERROR", "FILE", uri).size() == 1);

            final String message = received("AudioCache.broadcast.ERROR", "FILE", uri).get(0).getStringExtra(P + "extra.ERROR_MESSAGE");
            assertTrue(message, message.contains(test[1]));
            assertEquals(Status.ERROR, service.getStatus(uri));
            // No file is kept for a failed download.
            assertFalse(new File(service.getFilePath(uri)).exists());
            assertTrue(shadowOf(service).isForegroundStopped());
        }

        // A download that fails after another cache file was selected still lets go of the foreground.
        final String gone = url("/gone.mp3");
        service.switchFile("audio_cache.dat");
        // /gone.mp3 gets a 404, and the failure arrives after the selected file has changed; the
        // foreground must still stop and the uri must no longer be in progress.
        service.download(gone, false);
        service.switchFile(OLD_FILE);
        await("the foreground to stop", () -> shadowOf(service).isForegroundStopped());
        assertFalse(service.isInProgress(gone));
    }

    @Test
    public void theMapIsSavedAndLoadedBack() throws Exception {
        final String uri = url("/audio.mp3");
        service.switchFile("audio_cache.dat");
        download(uri);
        // Saving runs apart from the download, so the test waits for its SAVED broadcast before
        // checking the file.
        await("SAVED", () -> received("AudioCache.broadcast.SAVED", "FILENAME", "audio_cache.dat").size() == 1);
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

        // A new process: no map in memory, a new service selects the same file.
        controller.destroy();
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        startCacheService();
        service.switchFile("audio_cache.dat");
        // Right after switchFile the map is still loading, so the uri is not cached yet.
        assertFalse(service.isCached(uri));
        await("LOADED", () -> received("AudioCache.broadcast.LOADED", "FILENAME", "audio_cache.dat").size() == 1);

        assertTrue(service.isCached(uri));
        assertEquals(Status.DOWNLOADED, service.getStatus(uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));

        // A change made after a save was written, but before its result came, goes into the next save.
        final int saves = received("AudioCache.broadcast.SAVED", "FILENAME", "audio_cache.dat").size();
        service.setStatus(uri, Status.READY);
        AudioCacheService.requestSave(app, service);
        shadowOf(Looper.getMainLooper()).idle();
        pump();
        final long end = System.currentTimeMillis() + 15000;
        // Waits, without idling, until something is posted to the main looper (the save's result),
        // so the next change falls between the write and its result.
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            assertTrue("no SAVED", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
        // This change is not in the save just written; the following save must carry it, which the
        // read-back below checks.
        service.setStatus(uri, Status.STOPPED);
        await("the save", () -> received("AudioCache.broadcast.SAVED", "FILENAME", "audio_cache.dat").size() == saves + 1);
        AudioCacheService.requestSave(app, service);
        await("the next save", () -> received("AudioCache.broadcast.SAVED", "FILENAME", "audio_cache.dat").size() == saves + 2);
        // Reads the file directly with the loader, not through the service's map in memory.
        assertEquals(Status.STOPPED, AudioCacheLoader.read(app, "audio_cache.dat").getStatus(uri));
    }

    @Test
    public void anOldCacheFileIsMergedOnce() throws Exception {
        final String oldUri = url("/old.mp3");
        final AudioCacheMap old = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        old.setDownloaded(oldUri, true);
        old.setStatus(oldUri, Status.DOWNLOADED);
        // The old cache file holds one downloaded uri.
        AudioCacheSaver.write(app, OLD_FILE, old);

        service.switchFile("audio_cache.dat");
        // The merge loads the old file into the selected map and deletes it; the await waits for
        // both.
        service.loadAndMerge(OLD_FILE);
        await("merge", () -> received("AudioCache.broadcast.LOADED", "FILENAME", OLD_FILE).size() == 1
                && !app.getFileStreamPath(OLD_FILE).exists());

        assertTrue(service.isCached(oldUri));
        // A preference keyed by the old file's name marks it as handled.
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_" + OLD_FILE, false));
        // Asked again, the merge starts no service.
        service.loadAndMerge(OLD_FILE);
        assertNull(shadowOf(app).peekNextStartedService());
    }
}

/*
 * Runs the cache service under Robolectric against a local podcast host, started once for the
 * whole class on a free loopback port. The helper services are driven by hand: each test takes the
 * intent the cache service started, builds the matching FileDownloader, AudioCacheSaver or
 * AudioCacheLoader with it and calls onHandleIntent on the test thread. It then idles the main
 * looper so that posted state changes and broadcasts land. External storage is mounted before each
 * test, and results are checked as cache state, files on disk and the last broadcast of each
 * action.
 */
package com.mivorio.dev232445.app294309;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Downloads and the offline cache: AudioCacheService with FileDownloader, AudioCacheSaver and AudioCacheLoader. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by the action and extra names the services use, so assertions can build them
     * by concatenation.
     */
    private static final String A = "com.mivorio.dev232445.app294309.";
    /**
     * Expected content of a downloaded episode, read once when the class loads; if the read fails,
     * an AssertionError is thrown there.
     */
    private static final byte[] EPISODE1 = read(new File("stubs/host/episode1.wav"));
    private static int port;

    private Application app;
    private AudioCacheService service;

    @BeforeClass
    public static void startHost() throws Exception {
        // Port 0 asks the OS for a free port; the socket is closed again at once so the host can
        // bind that port.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        PodcastHost.start(port);
    }

    @AfterClass
    public static void stopHost() {
        PodcastHost.stop();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Mounted by default so that download() passes its storage check;
        // downloadWithoutStorageQueuesNothing overrides this.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    /** A shipped track URL of Podcast6520, on the port of the host these tests started. */
    private String track(int index) {
        String url = app.getResources().getStringArray(R.array.Podcast6520_track_files)[index];
        // Shipped URLs name the host's default port, and the replace swaps only the ":port/" part
        // for the port these tests chose.
        return url.replace(":" + PodcastHost.DEFAULT_PORT + "/", ":" + port + "/");
    }

    private Intent nextStarted(Class<? extends Service> type) {
        // getNextStartedService removes the intent it returns, so successive calls see the started
        // services in order.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void idle() {
        // Runs every task queued on the main looper now, so that posted results apply before
        // assertions run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String downloadEpisode() {
        String url = track(1);
        assertTrue(service.download(url, false, false));
        assertEquals(CacheState.QUEUED, service.getState(url));
        Intent request = nextStarted(FileDownloader.class);
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, request).create();
        // Called on the test thread, so the whole download has finished by the time it returns.
        downloader.get().onHandleIntent(request);
        idle();
        downloader.destroy();
        return url;
    }

    private Intent lastBroadcast(String action) {
        // Keeps the last match, because a test may cause several broadcasts of the same action;
        // returns null when none was sent.
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction()))
                found = intent;
        }
        return found;
    }

    @Test
    public void downloadOfRemoteEpisodeStoresItsBytesAndEndsDownloaded() {
        String url = downloadEpisode();

        assertEquals(CacheState.DOWNLOADED, service.getState(url));
        assertTrue(service.isLoaded(url));
        File file = new File(service.getString(url));
        assertEquals(service.getDirectory(), file.getParent());
        assertArrayEquals(EPISODE1, read(file));
        // No file with the .part suffix is left beside the finished one.
        assertFalse(new File(file.getPath() + ".part").exists());
        assertEquals(url, lastBroadcast(A + "AudioCache.broadcast.DOWNLOADED").getStringExtra(A + "extra.FROM_URI"));
        // The last progress broadcast reports the full byte count of the episode.
        assertEquals(EPISODE1.length, lastBroadcast(A + "FileDownloader.broadcast.PROGRESS").getLongExtra(A + "extra.PROGRESS_BYTES", 0));
    }

    @Test
    public void downloadOfCachedFileGivesAlreadyInCache() {
        String url = downloadEpisode();

        // The second request starts no downloader and answers with a cache hit that carries the
        // stored path and the autoplay flag.
        assertTrue(service.download(url, false, true));

        assertNull(shadowOf(app).getNextStartedService());
        // After a cache hit the state reads READY rather than DOWNLOADED.
        assertEquals(CacheState.READY, service.getState(url));
        Intent hit = lastBroadcast(A + "AudioCache.broadcast.ALREADY_IN_CACHE");
        assertEquals(service.getString(url), hit.getStringExtra(A + "extra.TO_PATH"));
        assertTrue(hit.getBooleanExtra(A + "extra.AUTOPLAY", false));
    }

    @Test
    public void refusedMimeTypeGivesErrorAndNoFile() {
        // an HTML page (the stream's stats page) where an episode is expected
        String url = "http://localhost:" + port + "/stream/podcast6520/7.html";
        assertTrue(service.download(url, false, false));
        Intent request = nextStarted(FileDownloader.class);
        Robolectric.buildService(FileDownloader.class, request).create().get().onHandleIntent(request);
        idle();

        assertEquals(CacheState.ERROR, service.getState(url));
        assertFalse(service.isLoaded(url));
        assertFalse(new File(service.getString(url)).exists());
        assertFalse(new File(service.getString(url) + ".part").exists());
        Intent error = lastBroadcast(A + "AudioCache.broadcast.ERROR");
        assertEquals(url, error.getStringExtra(A + "extra.FILE"));
        // The error message names the refused content type.
        assertTrue(error.getStringExtra(A + "extra.ERROR_MESSAGE").contains("text/html"));
    }

    @Test
    public void missingEpisodeGivesErrorAndNoFile() {
        String url = "http://localhost:" + port + "/podcast6520/episode9.wav";
        assertTrue(service.download(url, false, false));
        Intent request = nextStarted(FileDownloader.class);
        Robolectric.buildService(FileDownloader.class, request).create().get().onHandleIntent(request);
        idle();

        assertEquals(CacheState.ERROR, service.getState(url));
        assertFalse(new File(service.getString(url)).exists());
        // A 404 from the host produces a message that begins with the HTTP status.
        assertTrue(lastBroadcast(A + "AudioCache.broadcast.ERROR").getStringExtra(A + "extra.ERROR_MESSAGE").startsWith("HTTP 404"));
    }

    @Test
    public void cancelStopsTheDownloadAndRemovesThePartialFile() throws Exception {
        // a host that sends half of the episode, then waits before sending the rest
        CountDownLatch gate = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 1);
        slow.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
            // The declared length is the whole episode, so the client keeps waiting for the second
            // half instead of seeing an early end.
            exchange.sendResponseHeaders(200, EPISODE1.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(EPISODE1, 0, EPISODE1.length / 2);
                out.flush();
                // Holds the connection open for up to 10 s, until the test releases the gate.
                gate.await(10, TimeUnit.SECONDS);
                out.write(EPISODE1, EPISODE1.length / 2, EPISODE1.length - EPISODE1.length / 2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        slow.start();
        try {
            String url = "http://localhost:" + slow.getAddress().getPort() + "/podcast6520/episode1.wav";
            assertTrue(service.download(url, false, false));
            Intent request = nextStarted(FileDownloader.class);
            FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
            // The download runs on its own thread so the test can cancel it while it is blocked on
            // the second half.
            Thread worker = new Thread(() -> downloader.onHandleIntent(request));
            worker.start();
            File part = new File(service.getString(url) + ".part");
            // Polls for at most 500 × 10 ms = 5 s, until the .part file holds the first half.
            for (int i = 0; i < 500 && part.length() < EPISODE1.length / 2; i++)
                Thread.sleep(10);
            idle();
            assertEquals(CacheState.DOWNLOADING, service.getState(url));

            // cancelDownload starts FileDownloader again with a cancel request; passing that
            // intent to the running instance's onStartCommand is how the test makes the download
            // see it.
            service.cancelDownload(url);
            downloader.onStartCommand(nextStarted(FileDownloader.class), 0, 2);
            // Releasing the gate lets the blocked read go on so the worker can notice the cancel
            // and end; join waits for up to 10 s.
            gate.countDown();
            worker.join(10000);
            idle();

            assertEquals(CacheState.CANCELLED, service.getState(url));
            assertFalse(part.exists());
            assertFalse(new File(service.getString(url)).exists());
            assertEquals(url, lastBroadcast(A + "FileDownloader.broadcast.CANCELLED").getStringExtra(A + "extra.FROM_URI"));
        } finally {
            // Counted down again in finally so a failed assertion never leaves the handler
            // blocked; a second countDown has no effect.
            gate.countDown();
            slow.stop(0);
        }
    }

    @Test
    public void cancelWhileQueuedKeepsTheDownloadFromStarting() {
        String url = track(1);
        assertTrue(service.download(url, false, false));
        Intent request = nextStarted(FileDownloader.class);
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
        // Cancelled after the request was queued but before onHandleIntent has run it.
        service.cancelDownload(url);
        downloader.onStartCommand(nextStarted(FileDownloader.class), 0, 2);
        downloader.onHandleIntent(request);
        idle();

        assertEquals(CacheState.CANCELLED, service.getState(url));
        assertFalse(new File(service.getString(url)).exists());
    }

    @Test
    public void deleteRemovesTheFileAndBroadcastsDeleted() {
        String url = downloadEpisode();
        File file = new File(service.getString(url));
        // Makes any AsyncTask that the deletion starts run on the calling thread, so its work is
        // done by the time idle() runs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        assertTrue(service.deleteItem(url));
        idle();

        assertFalse(file.exists());
        assertFalse(service.isLoaded(url));
        // After deletion the state returns to READY, not NONE.
        assertEquals(CacheState.READY, service.getState(url));
        Intent deleted = lastBroadcast(A + "AudioCache.broadcast.DELETED");
        assertEquals(url, deleted.getStringExtra(A + "extra.FROM_URI"));
        assertEquals(file.getPath(), deleted.getStringExtra(A + "extra.TO_PATH"));
    }

    @Test
    public void downloadWithoutStorageQueuesNothing() {
        // With storage unmounted, download returns false before anything is queued, and the URL
        // gets no cache state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        String url = track(2);

        assertFalse(service.download(url, false, false));

        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(CacheState.NONE, service.getState(url));
    }

    @Test
    public void cacheSavedThenLoadedKeepsItsEntries() {
        String url = track(2);
        // One entry receives a path, the loaded flag, an int and a state, so the save and load
        // round trip covers each kind of value.
        service.putString(url, "/sdcard/episode2.wav");
        service.putBoolean(url, true);
        service.putItemWithState(url, 4200, CacheState.PAUSED);
        // SAVE_CACHE with a file name makes the cache service start AudioCacheSaver, which is run
        // by hand below.
        service.onStartCommand(new Intent(A + "AudioCache.action.SAVE_CACHE")
                .putExtra(A + "extra.FILENAME", "Podcast6520_cache.dat"), 0, 1);
        Intent save = nextStarted(AudioCacheSaver.class);
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        idle();
        assertEquals("Podcast6520_cache.dat", lastBroadcast(A + "AudioCache.broadcast.SAVED").getStringExtra(A + "extra.FILENAME"));

        // A second, newly created service instance reads the saved file back; in this test,
        // playItem with the file name is what starts AudioCacheLoader.
        AudioCacheService other = Robolectric.buildService(AudioCacheService.class).create().get();
        other.playItem("Podcast6520_cache.dat");
        Intent load = nextStarted(AudioCacheLoader.class);
        Robolectric.buildService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
        idle();

        assertTrue(other.contains(url));
        assertEquals("/sdcard/episode2.wav", other.getString(url));
        assertTrue(other.isLoaded(url));
        assertEquals(4200, other.getInt(url));
        assertEquals(CacheState.PAUSED, other.getState(url));
        assertEquals("Podcast6520_cache.dat", lastBroadcast(A + "AudioCache.broadcast.LOADED").getStringExtra(A + "extra.FILENAME"));
    }

    private static byte[] read(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (java.io.IOException e) {
            // The checked IOException is turned into AssertionError so read can be used from the
            // static field initializer and from tests alike.
            throw new AssertionError(e);
        }
    }
}

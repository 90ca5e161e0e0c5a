/*
 * Checks what the app's metadata and stream-info tasks report to their listeners, under
 * Robolectric. Tag lookups are faked per data source with ShadowMediaMetadataRetriever.
 * Live-stream lookups make real HTTP requests to a PodcastHost, started once for the class on a
 * free loopback port. Each test executes one task, then calls finish, which blocks on the
 * background work and drains the main looper so the result reaches the listener before the
 * assertions.
 */
package com.mivorio.dev232445.app294309;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The track info lookups behind the track info dialog: tags of a bundled asset (MetadataTask) and
 * of a remote episode (MetadataLoadTask) read with MediaMetadataRetriever, the stream info of a
 * live stream asked of its host (RemoteTrackInfoTask), failures and cancels.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static int port;

    private Application app;
    private TrackInfo trackInfo;
    private StreamInfo streamInfo;
    /**
     * Counts deliveries to either listener, so a test can check for exactly one result or, after a
     * cancel, none; JUnit makes a fresh instance per test, so it starts at 0.
     */
    private int reports;

    @BeforeClass
    public static void startHost() throws Exception {
        // Port 0 makes the system pick a free loopback port; the socket closes at the end of the
        // try, so the host can bind the same number.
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
    }

    /** The first shipped track of Podcast6522 of that type, on the port of the host started here. */
    private String track(String type) {
        // indexOf gives -1 for a type the types array lacks, and the next line then throws; a type
        // found at index 2 takes the entry at index 2 of the parallel files array.
        int index = Arrays.asList(app.getResources().getStringArray(R.array.Podcast6522_track_types)).indexOf(type);
        String file = app.getResources().getStringArray(R.array.Podcast6522_track_files)[index];
        return file.replace(":" + PodcastHost.DEFAULT_PORT + "/", ":" + port + "/");
    }

    private final MetadataListener metadataListener = new MetadataListener() {
        @Override
        public void onMetadataLoaded(TrackInfo info) {
            trackInfo = info;
            reports++;
        }
    };

    private final StreamInfoCallback streamCallback = new StreamInfoCallback() {
        @Override
        public void onStreamInfo(StreamInfo info) {
            streamInfo = info;
            reports++;
        }
    };

    /** Waits for the background work, then runs what the task posts to the UI thread. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        try {
            task.get(10, TimeUnit.SECONDS);
        } catch (CancellationException cancelled) {
            // a cancelled task has no result; its onCancelled is still posted
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tag(DataSource source, String title, String artist, String album, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
    }

    @Test
    public void assetLookupGivesTheTagsOfTheBundledFile() throws Exception {
        AssetFileDescriptor afd = app.getAssets().openFd("Podcast6522/podcast_playlist_294309_232445_6522/" + track("asset"));
        // This source must equal the one the task hands to the retriever, offset and length
        // included, or the shadow holds no tags for it.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        tag(source, "Welcome", "Podcast 6522", "Greetings", "2013");
        // Genre is tagged only here; the remote test below expects an empty string where it is
        // absent.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Podcast");

        MetadataTask task = new MetadataTask(metadataListener);
        task.execute(afd);
        finish(task);

        assertEquals(1, reports);
        assertEquals("Podcast 6522", trackInfo.getArtist());
        assertEquals("Greetings", trackInfo.getAlbum());
        assertEquals("2013", trackInfo.getYear());
        assertEquals("Podcast", trackInfo.getGenre());
    }

    @Test
    public void remoteLookupGivesTheTagsOfTheEpisodeAndFallsBackToTheAlbumArtist() throws Exception {
        String url = track("remote");
        DataSource source = DataSource.toDataSource(url);
        // Artist is left untagged so that the test can expect the album artist in its place; the
        // title is tagged but never checked.
        tag(source, "Episode 1", null, "Podcast 6522", "2014");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "The hosts");

        MetadataLoadTask task = new MetadataLoadTask(metadataListener);
        task.execute(url);
        finish(task);

        assertEquals(1, reports);
        assertEquals("The hosts", trackInfo.getArtist());
        assertEquals("Podcast 6522", trackInfo.getAlbum());
        assertEquals("2014", trackInfo.getYear());
        assertEquals("", trackInfo.getGenre());
    }

    @Test
    public void unreadableFileGivesTheEmptyTrackInfo() throws Exception {
        String url = track("remote");
        // The shadow throws this when the data source is set. The test expects one report carrying
        // TrackInfo.empty(), and assertSame demands the very same instance.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException("unreadable"));

        MetadataLoadTask task = new MetadataLoadTask(metadataListener);
        task.execute(url);
        finish(task);

        assertEquals(1, reports);
        assertSame(TrackInfo.empty(), trackInfo);
    }

    @Test
    public void liveStreamLookupGivesTheStatsThatTheHostServes() throws Exception {
        // No shadow is involved: the expected values match the host's 7.html stats line, with 0
        // current listeners, status 1, a maximum of 100 and bitrate 64; peak and unique counts go
        // unchecked.
        RemoteTrackInfoTask task = new RemoteTrackInfoTask(streamCallback);
        task.execute(track("stream"));
        finish(task);

        assertEquals(1, reports);
        assertEquals(1, streamInfo.getStatus());
        assertEquals(0, streamInfo.getCurrentListeners());
        assertEquals(100, streamInfo.getMaxListeners());
        assertEquals(64, streamInfo.getBitrate());
        assertEquals("Podcast 6522 live", streamInfo.getSongTitle());
    }

    @Test
    public void streamWithoutStatsGivesTheEmptyStreamInfo() throws Exception {
        // the host answers 404 for a stream it does not hold
        RemoteTrackInfoTask task = new RemoteTrackInfoTask(streamCallback);
        // For that 404 the expected result is one report of the shared StreamInfo.empty()
        // instance.
        task.execute("http://localhost:" + port + "/stream/none/podcast6522");
        finish(task);

        assertEquals(1, reports);
        assertSame(StreamInfo.empty(), streamInfo);
    }

    @Test
    public void cancelledLookupReportsNothing() throws Exception {
        RemoteTrackInfoTask task = new RemoteTrackInfoTask(streamCallback);
        TrackInfoTask running = task;
        task.execute(track("stream"));
        // A cancel right after execute, with interruption allowed, makes get throw
        // CancellationException, which finish ignores.
        running.cancel(true);
        finish(task);

        // Neither listener may be called for a cancelled lookup, even though finish runs the
        // posted onCancelled.
        assertEquals(0, reports);
        assertNull(streamInfo);
    }
}

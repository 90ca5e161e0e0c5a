/*
 * Drives SetRingtoneService's intent handling inside Robolectric and checks what each run leaves
 * behind: the default sound RingtoneManager reports, the bytes read back through the content
 * resolver, the columns of the stored media row and the action of the last broadcast. A
 * PodcastHost bound to a free loopback port serves remote episodes for the whole class. Before
 * each test a fresh in-memory MediaStoreProvider is registered under the media store authority.
 * Each test builds an AudioItem through PlaylistBuilder and hands it to run(), which calls the
 * service synchronously, so every assertion can follow directly.
 */
package com.mivorio.dev232445.app294309;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SetRingtoneService: an episode made the default ringtone, notification or alarm sound. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Set once in startHost before the host starts; read by every test that builds a remote URL.
     */
    private static int port;

    private Application app;
    private MediaStoreProvider media;

    @BeforeClass
    public static void startHost() throws IOException {
        // Binding port 0 lets the system pick a free port; the socket closes on leaving the try,
        // so PodcastHost can bind the same number.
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
        // A new provider per test means rows start empty and ids restart at 1;
        // missingEpisodeIsAnError relies on the empty map.
        media = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /** A bundled episode becomes the alarm sound: a media-store entry in Alarms with its bytes. */
    @Test
    public void bundledAssetBecomesTheAlarmSound() throws IOException {
        Playlist playlist = new PlaylistBuilder(app).setName("Podcast6520/podcast_playlist_294309_232445_6520")
                .setExpandMode(ExpandMode.MANUAL)
                .setResources(app, R.array.Podcast6520_track_files, R.array.Podcast6520_track_titles,
                        R.array.Podcast6520_track_descriptions, R.array.Podcast6520_track_types).build();

        // The folder is the asset folder given to setName; the assertion below expects item 0's
        // bytes to equal tone1.wav in that folder.
        run(playlist.getItem(0), playlist.getFolder(), RingtoneManager.TYPE_ALARM);

        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        assertNotNull(alarm);
        assertArrayEquals(readAll(app.getAssets().open("Podcast6520/podcast_playlist_294309_232445_6520/tone1.wav")),
                readAll(app.getContentResolver().openInputStream(alarm)));
        // The id at the end of the default URI is the provider's row key, because insert appended
        // it.
        ContentValues entry = media.rows.get(ContentUris.parseId(alarm));
        assertEquals(Environment.DIRECTORY_ALARMS, entry.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("Welcome to podcast 6520", entry.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(entry.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        // Comparing with Boolean.FALSE rather than assertFalse also requires the column to be
        // stored: a missing value would read as null and fail.
        assertEquals(Boolean.FALSE, entry.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals(SetRingtoneService.RINGTONE_SET, lastBroadcast());
    }

    /** A remote episode is fetched from its host, unless the cache holds its downloaded copy. */
    @Test
    public void remoteEpisodeComesFromTheCacheElseFromItsHost() throws IOException {
        String url = "http://localhost:" + port + "/podcast6521/episode1.wav";
        AudioItem item = remote(url);

        // No cached copy exists yet, so the sound's bytes must come from the host; the test
        // expects them to equal stubs/host/episode1.wav.
        run(item, null, RingtoneManager.TYPE_NOTIFICATION);
        Uri notification = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        assertArrayEquals(Files.readAllBytes(new File("stubs/host/episode1.wav").toPath()),
                readAll(app.getContentResolver().openInputStream(notification)));
        assertTrue(media.rows.get(ContentUris.parseId(notification))
                .getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));

        // A three-byte file at the cache location AudioCacheMap gives for the URL; its content
        // differs from the host's, so the next assertion shows which source the service used.
        File downloaded = new File(new AudioCacheMap().getLocation(url));
        downloaded.getParentFile().mkdirs();
        Files.write(downloaded.toPath(), new byte[] {1, 2, 3});
        run(item, null, RingtoneManager.TYPE_RINGTONE);
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        assertArrayEquals(new byte[] {1, 2, 3}, readAll(app.getContentResolver().openInputStream(ringtone)));
    }

    /** An episode that its host does not have: an error broadcast, no entry, no new sound. */
    @Test
    public void missingEpisodeIsAnError() {
        // The host has no episode9, so the fetch fails.
        run(remote("http://localhost:" + port + "/podcast6521/episode9.wav"), null, RingtoneManager.TYPE_ALARM);

        assertEquals(SetRingtoneService.ERROR, lastBroadcast());
        // No earlier run set an alarm in this test's environment, so null means the failure set
        // none.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertTrue(media.rows.isEmpty());
    }

    /**
     * A one-track playlist whose only item has the type "remote" and an empty description.
     */
    private AudioItem remote(String url) {
        return new PlaylistBuilder(app).addTracks(new String[] {url}, new String[] {"Episode"},
                new String[] {""}, new String[] {"remote"}).build().getItem(0);
    }

    /**
     * These extra keys are the ones the service reads; remote items pass a null folder.
     */
    private void run(AudioItem item, String folder, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev232445.app294309.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev232445.app294309.SetRingtoneService.AUDIO_FOLDER", folder);
        intent.putExtra("com.mivorio.dev232445.app294309.SetRingtoneService.RINGTONE_TYPE", type);
        // create() attaches the service, then onHandleIntent runs on the test thread, so its
        // results are in place when run returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
    }

    private String lastBroadcast() {
        // Throws if nothing was broadcast, which fails the calling test.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1).getAction();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        // Wrapping the argument closes it even when reading fails.
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            stream.transferTo(out);
            return out.toByteArray();
        }
    }

    /** The platform's media store, which Robolectric lacks: rows in memory, each file in a temp folder. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Package-private so tests can read a row by the id parsed from a returned URI.
         */
        final Map<Long, ContentValues> rows = new HashMap<Long, ContentValues>();
        private File dir;
        /**
         * Pre-incremented in insert, so the first id is 1 and ids are not reused after a delete.
         */
        private long lastId;

        @Override
        public boolean onCreate() {
            try {
                dir = Files.createTempDirectory("media").toFile();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Stores a copy, so later changes by the caller to its ContentValues leave the row as
            // inserted.
            rows.put(++lastId, new ContentValues(values));
            return ContentUris.withAppendedId(uri, lastId);
        }

        @Override
        public String getType(Uri uri) {
            ContentValues row = rows.get(ContentUris.parseId(uri));
            // The MIME type comes from the inserted row; an unknown id gives null.
            return row != null ? row.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Only ids that were inserted can be opened; for id 5 the file is dir/5, and a write
            // mode creates it.
            if (!rows.containsKey(ContentUris.parseId(uri))) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Reports 1 when a row was removed, 0 for an unknown id.
            return rows.remove(ContentUris.parseId(uri)) != null ? 1 : 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Returns no cursor, and update below changes nothing; the provider keeps only
            // inserts, reads, opens and deletes.
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}

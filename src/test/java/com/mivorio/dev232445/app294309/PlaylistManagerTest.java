/*
 * Runs each podcast's playlist manager service under Robolectric, once for each podcast number
 * from 6520 through 6542. Each test builds the service class by reflection from the number and
 * hands an intent straight to its onHandleIntent. It then searches the broadcasts the application
 * recorded for the manager's answer. PodcastHost is started before and stopped after every test,
 * so expansion can fetch lists of further episodes. expectedUris predicts the expanded list from
 * the resource arrays alone.
 */
package com.mivorio.dev232445.app294309;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Each podcast's playlist manager, driven as its screen drives it: expand the podcast's arrays
 * (fetching its list of further episodes from the stand-in host), save, load back, reject a stale
 * or missing file, and cancel on a stop request.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Package prefix for every class name, action and extra; the trailing dot lets names be
     * appended directly.
     */
    private static final String PKG = "com.mivorio.dev232445.app294309.";
    /**
     * Extra keys carry no podcast number, unlike actions and broadcasts, which go through
     * prefix().
     */
    private static final String EXTRA = PKG + "PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "Podcast{0}")
    public static Collection<Object[]> podcasts() {
        final List<Object[]> list = new ArrayList<Object[]>();
        // Both bounds are inclusive, so 6542 - 6520 + 1 = 23 podcasts, each running every test.
        for (int n = 6520; n <= 6542; n++) {
            list.add(new Object[] { n });
        }
        return list;
    }

    private final int number;

    public PlaylistManagerTest(final int number) {
        this.number = number;
    }

    @Before
    public void startHost() throws Exception {
        // Started fresh for each test; expandWithTheHostDown stops it again itself before
        // expanding.
        PodcastHost.start(PodcastHost.DEFAULT_PORT);
    }

    @After
    public void stopHost() {
        PodcastHost.stop();
    }

    /**
     * For number 6522 this gives the package prefix plus Podcast6522.PlaylistManager., to which
     * action.EXPAND or broadcast.PLAYLIST_SAVED is appended.
     */
    private String prefix() {
        return PKG + "Podcast" + number + ".PlaylistManager.";
    }

    /**
     * Builds and creates a new instance on every call, for example of Podcast6520_PlaylistManager.
     * stopCancelsTheNextRequest therefore keeps a single instance so the cancel and the expand
     * reach the same service.
     */
    private IntentService manager() throws Exception {
        @SuppressWarnings("unchecked")
        final Class<? extends IntentService> cls =
                (Class<? extends IntentService>) Class.forName(PKG + "Podcast" + number + "_PlaylistManager");
        return Robolectric.buildService(cls).create().get();
    }

    /**
     * onHandleIntent is protected, so it is reached by reflection. The call runs on the test
     * thread and returns only after the handler is done, so broadcasts are already recorded
     * afterwards. Any failure arrives wrapped in InvocationTargetException.
     */
    private static void handle(final IntentService service, final Intent intent) throws Exception {
        final Method m = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        m.setAccessible(true);
        m.invoke(service, intent);
    }

    /**
     * Looks arrays up by generated name, for example Podcast6520_track_files; getIdentifier
     * returns 0 if no such array exists.
     */
    private int array(final String kind) {
        final Resources res = RuntimeEnvironment.getApplication().getResources();
        return res.getIdentifier("Podcast" + number + "_track_" + kind, "array",
                RuntimeEnvironment.getApplication().getPackageName());
    }

    /**
     * The playlist is built without setResources, so the tracks reach the manager only through the
     * four array ids. SAVE_AFTER_EXPANDING is true for any non-null filename.
     */
    private Intent expandIntent(final String filename) {
        final Playlist playlist = new PlaylistBuilder(RuntimeEnvironment.getApplication())
                .setName("Podcast" + number + "/podcast_playlist_294309_232445_" + number)
                .setExpandMode(ExpandMode.MANUAL)
                .setPlayOrder(PlayOrder.SEQUENTIAL)
                .setRepeatMode(RepeatMode.OFF)
                .setItemClass(PKG + "Podcast" + number + "_Episode")
                .build();
        final Intent intent = new Intent(prefix() + "action.EXPAND");
        intent.putExtra(EXTRA + "PLAYLIST", playlist);
        intent.putExtra(EXTRA + "FILES_RES_ID", array("files"));
        intent.putExtra(EXTRA + "TITLES_RES_ID", array("titles"));
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"));
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"));
        intent.putExtra(EXTRA + "FILENAME", filename);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", filename != null);
        return intent;
    }

    /**
     * Returns the first recorded broadcast whose action matches in full, or null. An earlier match
     * therefore hides a later one.
     */
    private Intent broadcast(final String action) {
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ((prefix() + "broadcast." + action).equals(i.getAction())) {
                return i;
            }
        }
        return null;
    }

    private static List<String> uris(final Playlist playlist) {
        final List<String> list = new ArrayList<String>();
        for (int i = 0; i < playlist.size(); i++) {
            list.add(playlist.getItem(i).getUri());
        }
        return list;
    }

    /** The arrays' files, each "playlist" entry replaced by the two episodes its M3U lists. */
    private List<String> expectedUris() {
        final Resources res = RuntimeEnvironment.getApplication().getResources();
        final String[] files = res.getStringArray(array("files"));
        final String[] types = res.getStringArray(array("types"));
        final List<String> list = new ArrayList<String>();
        for (int i = 0; i < files.length; i++) {
            if ("playlist".equals(types[i])) {
                // Keeps everything up to and including the last slash, so a/b/list.m3u gives a/b/,
                // and extra1.wav and extra2.wav are appended to that. This relies on types being
                // at least as long as files.
                final String base = files[i].substring(0, files[i].lastIndexOf('/') + 1);
                list.add(base + "extra1.wav");
                list.add(base + "extra2.wav");
            } else {
                list.add(files[i]);
            }
        }
        return list;
    }

    /**
     * MAX_AGE_MILLISECS is the oldest a saved file may be when loaded. Callers pass 24 * 60 * 60 *
     * 1000 = 86,400,000 ms, one day. A fresh manager handles the load, so only the file carries
     * the playlist across.
     */
    private Intent load(final String filename, final long maxAgeMillis) throws Exception {
        final Intent load = new Intent(prefix() + "action.LOAD");
        load.putExtra(EXTRA + "FILENAME", filename);
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
        handle(manager(), load);
        return load;
    }

    @Test
    public void expandGivesTheTracksInOrder() throws Exception {
        handle(manager(), expandIntent(""));
        final Intent expanded = broadcast("PLAYLIST_EXPANDED");
        assertNotNull(expanded);
        final Playlist playlist = expanded.getParcelableExtra(EXTRA + "PLAYLIST");
        assertEquals("Podcast" + number + "/podcast_playlist_294309_232445_" + number, playlist.getId());
        assertEquals(PKG + "Podcast" + number + "_Episode", playlist.getActivityClassName());
        // Order is checked too: the two fetched episodes must stand where the playlist entry
        // stood.
        assertEquals(expectedUris(), uris(playlist));
        assertNull(broadcast("PLAYLIST_SAVED"));
    }

    @Test
    public void savedPlaylistLoadsBack() throws Exception {
        final String filename = "Podcast" + number + "_playlist.json";
        // Expands without saving and then saves through a separate SAVE request, so the SAVE
        // action is tested apart from SAVE_AFTER_EXPANDING.
        handle(manager(), expandIntent(""));
        final Playlist expanded = broadcast("PLAYLIST_EXPANDED").getParcelableExtra(EXTRA + "PLAYLIST");
        final Intent save = new Intent(prefix() + "action.SAVE");
        save.putExtra(EXTRA + "PLAYLIST", expanded);
        save.putExtra(EXTRA + "FILENAME", filename);
        handle(manager(), save);
        assertEquals(filename, broadcast("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        load(filename, 24 * 60 * 60 * 1000L);
        final Playlist loaded = broadcast("PLAYLIST_LOADED").getParcelableExtra(EXTRA + "PLAYLIST");
        assertEquals(expanded.getId(), loaded.getId());
        assertEquals(uris(expanded), uris(loaded));
    }

    /** Saved right after expanding, as the screens ask, then too old for a 1 ms maximum age. */
    @Test
    public void stalePlaylistIsNotLoaded() throws Exception {
        final String filename = "Podcast" + number + "_playlist.json";
        // A non-null filename sets SAVE_AFTER_EXPANDING, so the expand request itself writes the
        // file that is loaded next.
        handle(manager(), expandIntent(filename));
        // Lets at least 5 ms pass between saving and loading, more than the 1 ms maximum age given
        // to load.
        Thread.sleep(5);
        load(filename, 1L);
        assertNull(broadcast("PLAYLIST_LOADED"));
        assertEquals("STALE", broadcast("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void missingFileIsNotLoaded() throws Exception {
        // Nothing of that name is written in this test, so the load must report NOT_FOUND.
        load("Podcast" + number + "_playlist.json", 24 * 60 * 60 * 1000L);
        assertEquals("NOT_FOUND", broadcast("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void fileThatIsNoPlaylistIsNotLoaded() throws Exception {
        final String filename = "Podcast" + number + "_playlist.json";
        // Writes one byte, so the file exists but cannot be read as a saved playlist, giving
        // ERROR_LOADING rather than NOT_FOUND.
        final OutputStream out = RuntimeEnvironment.getApplication().openFileOutput(filename, Context.MODE_PRIVATE);
        out.write("x".getBytes("UTF-8"));
        out.close();
        load(filename, 24 * 60 * 60 * 1000L);
        assertEquals("ERROR_LOADING", broadcast("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    /** Offline, a podcast with a list of further episodes can't expand; the others can. */
    @Test
    public void expandWithTheHostDown() throws Exception {
        PodcastHost.stop();
        handle(manager(), expandIntent(""));
        // Expansion changes the file list exactly when some type is playlist, because one entry
        // becomes two. Only those podcasts must fail with ERROR_EXPANDING and send no
        // PLAYLIST_EXPANDED; the rest must still expand.
        final boolean fetches = !expectedUris().equals(Arrays.asList(
                RuntimeEnvironment.getApplication().getResources().getStringArray(array("files"))));
        assertEquals(fetches, broadcast("PLAYLIST_EXPANDED") == null);
        if (fetches) {
            assertEquals("ERROR_EXPANDING", broadcast("ERROR").getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void stopCancelsTheNextRequest() throws Exception {
        final IntentService service = manager();
        // The cancel goes in through onStartCommand, the way a stop request arrives, with flags 0
        // and start id 1. The same instance then handles the expand, which must end as
        // CANCELLED_EXPANDING with no playlist broadcast.
        service.onStartCommand(new Intent(prefix() + "action.CANCEL"), 0, 1);
        handle(service, expandIntent(""));
        assertNull(broadcast("PLAYLIST_EXPANDED"));
        assertEquals("CANCELLED_EXPANDING", broadcast("ERROR").getStringExtra(EXTRA + "STATUS"));
    }
}

package com.mivorio.dev232445.app294309;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The list and episode screens of podcasts 6523 and 6525, each job run from the screen with the
 * audio and cache services bound to it (Robolectric hands a started service's intents to the
 * running services only when the test does, see pump). Row 1 is the first remote episode.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Screens6523And6525Test {

    private static final String A = "com.mivorio.dev232445.app294309.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "Podcast{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[] {6523}, new Object[] {6525});
    }

    private final int podcast;
    private Application app;
    private AudioCacheService cache;
    private AudioService audio;
    private String[] files;
    private String[] titles;
    private boolean hostStarted;

    public Screens6523And6525Test(int podcast) {
        this.podcast = podcast;
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        files = array("track_files");
        titles = array("track_titles");
        for (String file : files) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(30000, 0));
        }
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                cache.onBind(null));
        audio = Robolectric.buildService(AudioService.class).create().get();
        idle();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(A + "audio.action.START", null, app,
                AudioService.class), new ComponentName(app, AudioService.class), audio.onBind(null));
    }

    @After
    public void tearDown() {
        if (hostStarted) {
            PodcastHost.stop();
        }
    }

    private String[] array(String name) {
        return app.getResources().getStringArray(
                app.getResources().getIdentifier("Podcast" + podcast + "_" + name, "array", app.getPackageName()));
    }

    /** The shipped URLs name the host on its default port; other test runs may hold it a while. */
    private void startHost() throws Exception {
        for (int tries = 0; !hostStarted; tries++) {
            try {
                PodcastHost.start(PodcastHost.DEFAULT_PORT);
                hostStarted = true;
            } catch (BindException busy) {
                if (tries == 300) {
                    throw busy;
                }
                Thread.sleep(200);
            }
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands what the screens started to the running services, as Android would. */
    private void pump() {
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String action = intent.getAction() != null ? intent.getAction() : "";
            String component = intent.getComponent() != null ? intent.getComponent().getClassName() : "";
            if (component.equals(FileDownloader.class.getName())) {
                Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
            } else if (action.length() == 0 || action.endsWith(".action.START")) {
                continue; // Robolectric lists bindService requests among the started services
            } else if (component.equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, 1);
            } else if (component.equals(AudioCacheService.class.getName())) {
                cache.onStartCommand(intent, 0, 1);
            } else {
                continue;
            }
            idle();
        }
    }

    private static void finish(Object task) throws Exception {
        try {
            ((AsyncTask<?, ?, ?>) task).get(10, TimeUnit.SECONDS);
        } catch (CancellationException cancelled) {
            // nothing to wait for
        }
        idle();
    }

    private SherlockListActivity openList() throws Exception {
        SherlockListActivity list = (SherlockListActivity) Robolectric
                .buildActivity(Class.forName(A + "Podcast" + podcast).asSubclass(Activity.class)).setup().get();
        pump();
        return list;
    }

    /** The episode screen as a tap on the row opens it. */
    private SherlockActivity openEpisode(SherlockListActivity list, int row) throws Exception {
        ListView view = list.getListView();
        view.performItemClick(view.getAdapter().getView(row, null, view), row, row);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(A + "Podcast" + podcast + "_Episode", intent.getComponent().getClassName());
        SherlockActivity episode = (SherlockActivity) Robolectric
                .buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
        pump();
        return episode;
    }

    private ContextMenuBuilder contextMenu(Activity list, int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        list.onCreateContextMenu(menu, list.findViewById(android.R.id.list),
                new AdapterView.AdapterContextMenuInfo(new View(list), row, row));
        return menu;
    }

    private List<Integer> groups(Activity list, int row) {
        ContextMenuBuilder menu = contextMenu(list, row);
        List<Integer> groups = new ArrayList<Integer>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    /** Selects the context menu entry of that group, as the screen offers it for the row. */
    private void select(Activity list, int row, int group) {
        ContextMenuBuilder menu = contextMenu(list, row);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                assertTrue(list.onContextItemSelected(menu.getItem(i)));
                pump();
                return;
            }
        }
        throw new AssertionError("group " + group + " not offered for row " + row + ": " + groups(list, row));
    }

    private void click(Activity list, int id) {
        View button = new View(list);
        button.setId(id);
        ((View.OnClickListener) list).onClick(button);
        pump();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private Playlist playlistOf(Activity list) {
        return podcast == 6523 ? ((Podcast6523) list).playlist : ((Podcast6525) list).playlist;
    }

    /** Job 1: the launcher screen shows its podcast's title and one row per shipped episode. */
    @Test
    public void listOpensWithItsTitleAndEpisodeRows() throws Exception {
        SherlockListActivity list = openList();

        assertEquals("Podcast " + podcast, list.getSupportActionBar().getTitle());
        ListView view = list.getListView();
        assertEquals(files.length, view.getAdapter().getCount());
        for (int row = 0; row < files.length; row++) {
            View rowView = view.getAdapter().getView(row, null, view);
            assertEquals(titles[row], ((TextView) rowView.findViewById(R.id.title)).getText().toString());
        }
        // Nothing of these podcasts expands, so there is no refresh item.
        MenuBuilder menu = new MenuBuilder(list);
        list.onCreateOptionsMenu(menu);
        assertNull(menu.findItem(R.id.refresh));
        assertNotNull(menu.findItem(R.id.repeat_mode_all));
    }

    /** Job 2: playback from the list and its buttons follows the service; menu repeat and current track. */
    @Test
    public void playbackFromTheListFollowsTheService() throws Exception {
        SherlockListActivity list = openList();
        select(list, 1, 14);
        assertTrue(audio.isPlaying());
        assertEquals(files[1], audio.getCurrentUrl());
        assertEquals(PlaybackState.Playing, playlistOf(list).getState());

        click(list, R.id.pause);
        assertTrue(audio.isPaused());
        click(list, R.id.next);
        assertEquals(files[2], audio.getCurrentUrl());
        click(list, R.id.prev);
        assertEquals(files[1], audio.getCurrentUrl());
        click(list, R.id.stop);
        assertFalse(audio.isPlaying() || audio.isPaused());

        shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, playlistOf(list).getRepeatMode());
        // The play order is fixed: the shuffle items change nothing.
        shadowOf(list).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(PlayOrder.SEQUENTIAL, playlistOf(list).getPlayOrder());

        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        Intent episode = shadowOf(list).getNextStartedActivity();
        assertEquals(A + "Podcast" + podcast + "_Episode", episode.getComponent().getClassName());
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
    }

    /** Job 3: download from the context menu, the row shows it, it plays from the cache, delete. */
    @Test
    public void downloadedEpisodePlaysFromTheCacheUntilDeleted() throws Exception {
        startHost();
        SherlockListActivity list = openList();
        select(list, 1, 12);

        assertEquals(CacheState.DOWNLOADED, cache.getState(files[1]));
        assertTrue(new File(cache.getPath(files[1])).exists());
        ListView view = list.getListView();
        View row = view.getAdapter().getView(1, null, view);
        assertEquals(CacheState.DOWNLOADED.getLabel(list), ((TextView) row.findViewById(R.id.status)).getText().toString());

        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getString(files[1])),
                new ShadowMediaPlayer.MediaInfo(30000, 0));
        select(list, 1, 15);
        assertTrue(audio.isPlayingFromCache());

        select(list, 1, 17);
        select(list, 1, 19);
        finish(new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null; // queued behind the delete task on the serial executor
            }
        }.execute());
        assertFalse(cache.isLoaded(files[1]));
        assertFalse(new File(cache.getPath(files[1])).exists());
    }

    /** The context menu of a row offers what its cache state allows (row 0 is the bundled greeting). */
    @Test
    public void contextMenuOffersWhatTheCacheStateAllows() throws Exception {
        SherlockListActivity list = openList();
        assertEquals(Arrays.asList(11, 12, 14, 4), groups(list, 1));
        cache.putState(files[1], CacheState.QUEUED);
        assertEquals(Arrays.asList(14, 4), groups(list, 1));
        cache.putState(files[1], CacheState.DOWNLOADING);
        assertEquals(Arrays.asList(13, 4), groups(list, 1));
        cache.putState(files[1], CacheState.STREAMING);
        assertEquals(Arrays.asList(12, 4), groups(list, 1));
        cache.putBoolean(files[1], true);
        assertEquals(Arrays.asList(15, 19, 4), groups(list, 1));
        assertEquals(Arrays.asList(15, 4), groups(list, 0));
        // Ringtone, notification and alarm entries are not offered, and ignored if selected.
        list.onContextItemSelected(new ContextMenuBuilder(list).add(1, 1, 0, "Ringtone"));
        pump();
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** Job 4: the episode screen shows the episode, plays it, follows its position and downloads it. */
    @Test
    public void episodeScreenShowsPlaysAndDownloadsTheEpisode() throws Exception {
        startHost();
        SherlockListActivity list = openList();
        SherlockActivity episode = openEpisode(list, 1);
        assertEquals(titles[1], text(episode, R.id.title_text));
        assertEquals(episode.getString(R.string.x_of_y, 2, files.length), text(episode, R.id.track_text));
        assertEquals(array("track_descriptions")[1], text(episode, R.id.description_text));

        episode.findViewById(R.id.play).performClick();
        pump();
        assertTrue(audio.isPlaying());
        assertEquals(files[1], audio.getCurrentUrl());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertTrue(((SeekBar) episode.findViewById(R.id.seekbar)).getProgress() >= 3000);
        assertEquals("0:03", text(episode, R.id.time_current));

        episode.findViewById(R.id.pause).performClick();
        pump();
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());

        shadowOf(episode).clickMenuItem(R.id.download);
        pump();
        assertEquals(CacheState.DOWNLOADED, cache.getState(files[1]));
        assertEquals(CacheState.DOWNLOADED.getLabel(episode), text(episode, R.id.status_text));
        shadowOf(episode).clickMenuItem(R.id.stop);
        pump();
        assertFalse(audio.isPlaying() || audio.isPaused());
        shadowOf(episode).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
    }

    /** Job 5: the track info dialog of an episode shows its tags; of the live stream, its stats. */
    @Test
    public void trackInfoDialogShowsTheEpisodeAndTheLiveStream() throws Exception {
        DataSource source = DataSource.toDataSource(files[1]);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The hosts");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Podcast " + podcast);
        SherlockListActivity list = openList();

        Dialog dialog = trackInfo(list, 1);
        assertEquals(titles[1], ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("The hosts", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());

        if (podcast == 6525) {
            startHost();
            // A fresh screen: Robolectric prepares a managed dialog only when it creates it.
            dialog = trackInfo(openList(), 3);
            String stats = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
            assertTrue(stats, stats.startsWith("Status: online"));
            assertTrue(stats, stats.contains("Bitrate: 64"));
        }
    }

    private Dialog trackInfo(SherlockListActivity list, int row) throws Exception {
        list.onContextItemSelected(new ContextMenuBuilder(list).add(6, row, 0, "Info"));
        finish(podcast == 6523 ? ((Podcast6523) list).playlistTask : ((Podcast6525) list).trackInfoTask);
        return ShadowDialog.getLatestDialog();
    }

    /** Job 6: share from the context menu, and preferences from the options menu. */
    @Test
    public void shareAndPreferences() throws Exception {
        SherlockListActivity list = openList();
        select(list, 1, 4);
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(list.getString(R.string.listening_to) + " " + titles[1] + " " + files[1],
                share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(list).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }
}

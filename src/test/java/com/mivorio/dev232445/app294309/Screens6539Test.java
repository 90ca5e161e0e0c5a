package com.mivorio.dev232445.app294309;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The screens of Podcast6539 and Podcast6540 (list and episode) under Robolectric, with the
 * stand-in host on localhost; the services they start are run as Android would run them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Screens6539Test {

    private static final String PKG = "com.mivorio.dev232445.app294309.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "Podcast{0}")
    public static Collection<Object[]> podcasts() {
        return Arrays.asList(new Object[][] { { 6539 }, { 6540 } });
    }

    private final int number;
    private Application app;
    private AudioCacheService cache;
    private AudioService audio;
    private ScreenServices services;

    public Screens6539Test(final int number) {
        this.number = number;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        services = new ScreenServices();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        PodcastHost.start(PodcastHost.DEFAULT_PORT);
    }

    @After
    public void tearDown() {
        services.close();
        PodcastHost.stop();
    }

    private void pump() throws Exception {
        services.run();
    }

    private SherlockListActivity openList() throws Exception {
        final Class<? extends Activity> cls = Class.forName(PKG + "Podcast" + number).asSubclass(Activity.class);
        final SherlockListActivity list = (SherlockListActivity) Robolectric.buildActivity(cls).setup().get();
        pump();
        audio = services.bound(AudioService.class);
        cache = services.bound(AudioCacheService.class);
        return list;
    }

    /** The episode screen as a tap on the row opens it. */
    private Activity openEpisode(final SherlockListActivity list, final int row) throws Exception {
        shadowOf(list.getListView()).performItemClick(row);
        final Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(PKG + "Podcast" + number + "_Episode", intent.getComponent().getClassName());
        final Activity episode = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        pump();
        return episode;
    }

    private String[] array(final String kind) {
        final Resources res = app.getResources();
        return res.getStringArray(res.getIdentifier("Podcast" + number + "_track_" + kind, "array", app.getPackageName()));
    }

    /** The arrays' titles, a "playlist" entry replaced by the two episodes its list names. */
    private List<String> expectedTitles() {
        final List<String> list = new ArrayList<String>();
        for (int i = 0; i < array("types").length; i++) {
            if ("playlist".equals(array("types")[i])) {
                list.add("Extra 1 of podcast " + number);
                list.add("Extra 2 of podcast " + number);
            } else {
                list.add(array("titles")[i]);
            }
        }
        return list;
    }

    private static List<String> rows(final SherlockListActivity list) {
        final List<String> titles = new ArrayList<String>();
        final ListView view = list.getListView();
        for (int i = 0; i < list.getListAdapter().getCount(); i++) {
            titles.add(((TextView) list.getListAdapter().getView(i, null, view).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private static String status(final SherlockListActivity list, final int row) {
        return ((TextView) list.getListAdapter().getView(row, null, list.getListView()).findViewById(R.id.status))
                .getText().toString();
    }

    /** The context menu of a row, as a long press on it builds it. */
    private static ContextMenuBuilder contextMenu(final SherlockListActivity list, final int row) {
        final ContextMenuBuilder menu = new ContextMenuBuilder(list);
        list.onCreateContextMenu(menu, list.getListView(), new AdapterView.AdapterContextMenuInfo(null, row, row));
        return menu;
    }

    private static List<Integer> groups(final ContextMenuBuilder menu) {
        final List<Integer> groups = new ArrayList<Integer>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    /** Picks the entry of that group in the row's context menu. */
    private static void choose(final SherlockListActivity list, final int row, final int group) {
        final ContextMenuBuilder menu = contextMenu(list, row);
        MenuItem chosen = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                chosen = menu.getItem(i);
            }
        }
        assertNotNull("group " + group + " in " + groups(menu), chosen);
        list.onContextItemSelected(chosen);
    }

    /** An entry that onContextItemSelected handles though the menu does not offer it. */
    private static void chooseHidden(final SherlockListActivity list, final int row, final int group) {
        list.onContextItemSelected(new ContextMenuBuilder(list).add(group, row, 0, "hidden"));
    }

    private static void click(final Activity activity, final int id) {
        final View button = new View(activity);
        button.setId(id);
        ((View.OnClickListener) activity).onClick(button);
    }

    private int broadcasts(final String action) {
        int count = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((PKG + "Podcast" + number + "." + action).equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    private int row(final String type) {
        return Arrays.asList(array("types")).indexOf(type);
    }

    private static String text(final Activity activity, final int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void listOpensWithItsTitleAndEpisodesAndRefreshExpandsAgain() throws Exception {
        SherlockListActivity list = openList();
        assertEquals("Podcast " + number, list.getSupportActionBar().getTitle());
        assertEquals(expectedTitles(), rows(list));
        if (row("playlist") != -1) {
            // Expanded through the playlist manager and saved: opened again, it loads the saved
            // playlist without asking the host.
            PodcastHost.stop();
            list = openList();
            assertEquals(expectedTitles(), rows(list));
            PodcastHost.start(PodcastHost.DEFAULT_PORT);
            final int expanded = broadcasts("PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            shadowOf(list).clickMenuItem(R.id.refresh);
            pump();
            assertEquals(expanded + 1, broadcasts("PlaylistManager.broadcast.PLAYLIST_EXPANDED"));
            assertEquals(expectedTitles(), rows(list));
        }
    }

    @Test
    public void playingFollowsTheContextMenuButtonsAndMenu() throws Exception {
        final SherlockListActivity list = openList();
        choose(list, 0, 15);
        pump();
        assertTrue(audio.isPlaying());
        assertEquals(array("files")[0], audio.getCurrentUrl());
        assertEquals(PlaybackState.Playing, audio.getPlaylist().getState());
        ScreenServices.elapse(3000);
        assertEquals(Arrays.asList(16, 17, 18, 4), groups(contextMenu(list, 0)));

        choose(list, 0, 16);
        pump();
        assertTrue(audio.isPaused());
        choose(list, 0, 18);
        pump();
        assertEquals(0, audio.getPosition());
        assertEquals(0, cache.getInt(array("files")[0]));

        click(list, R.id.next);
        pump();
        assertEquals(1, audio.getTrackIndex());
        click(list, R.id.prev);
        pump();
        assertEquals(0, audio.getTrackIndex());
        assertTrue(audio.isPlaying());

        shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, audio.getPlaylist().getRepeatMode());
        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        final Intent current = shadowOf(list).getNextStartedActivity();
        assertEquals(PKG + "Podcast" + number + "_Episode", current.getComponent().getClassName());
        assertEquals(0, current.getIntExtra("TRACK_INDEX", -1));

        choose(list, 0, 17);
        pump();
        assertEquals(PlaybackState.Stopped, audio.getState());
    }

    @Test
    public void downloadPlayFromTheCacheAndDelete() throws Exception {
        final SherlockListActivity list = openList();
        final int row = row("remote");
        final String url = array("files")[row];
        assertEquals(Arrays.asList(11, 12, 14, 4), groups(contextMenu(list, row)));

        choose(list, row, 12);
        pump();
        assertTrue(cache.isLoaded(url));
        assertEquals(CacheState.DOWNLOADED.getLabel(list), status(list, row));
        assertEquals(Arrays.asList(15, 19, 4), groups(contextMenu(list, row)));

        choose(list, row, 15);
        pump();
        assertEquals(url, audio.getCurrentUrl());
        assertTrue(audio.isPlayingFromCache());
        choose(list, row, 17);
        pump();

        final File copy = new File(cache.getString(url));
        choose(list, row, 19);
        pump();
        assertFalse(cache.isLoaded(url));
        assertFalse(copy.exists());
        assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());

        // Download and play: the episode plays once it is in the cache.
        choose(list, row + 1, 11);
        pump();
        assertEquals(row + 1, audio.getTrackIndex());
        assertTrue(audio.isPlayingFromCache());
    }

    /** Which download entries a remote episode not in the cache offers in each cache state. */
    @Test
    public void contextMenuOfARemoteEpisodeFollowsItsCacheState() throws Exception {
        final SherlockListActivity list = openList();
        final int row = row("remote");
        for (CacheState state : CacheState.values()) {
            cache.putState(array("files")[row], state);
            final List<Integer> expected;
            switch (state) {
                case QUEUED:
                    expected = Arrays.asList(14, 4);
                    break;
                case DOWNLOADING:
                    expected = Arrays.asList(13, 4);
                    break;
                case DOWNLOADED:
                case PLAYING:
                    expected = Arrays.asList(4);
                    break;
                case STREAMING:
                    expected = Arrays.asList(12, 4);
                    break;
                default:
                    expected = Arrays.asList(11, 12, 14, 4);
            }
            assertEquals(state.name(), expected, groups(contextMenu(list, row)));
        }
        // Cancel asks the downloader to stop.
        cache.putState(array("files")[row], CacheState.DOWNLOADING);
        choose(list, row, 13);
        Intent cancel = shadowOf(app).getNextStartedService();
        while (cancel.getAction() == null) {
            // bindService intents are listed too
            cancel = shadowOf(app).getNextStartedService();
        }
        assertEquals(PKG + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(array("files")[row], cancel.getStringExtra(PKG + "extra.FROM_URI"));
    }

    @Test
    public void episodeScreenShowsItsEpisodeAndPlaysDownloadsAndStops() throws Exception {
        final SherlockListActivity list = openList();
        final int row = row("remote");
        final Activity episode = openEpisode(list, row);
        assertEquals(array("titles")[row], text(episode, R.id.title_text));
        assertEquals(app.getString(R.string.x_of_y, row + 1, expectedTitles().size()), text(episode, R.id.track_text));
        assertEquals(array("descriptions")[row], text(episode, R.id.description_text));

        episode.findViewById(R.id.play).performClick();
        pump();
        assertTrue(audio.isPlaying());
        assertEquals(array("files")[row], audio.getCurrentUrl());
        assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        ScreenServices.elapse(2000);
        assertEquals("0:02", text(episode, R.id.time_current));

        episode.findViewById(R.id.pause).performClick();
        pump();
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());

        shadowOf(episode).clickMenuItem(R.id.download);
        pump();
        assertTrue(cache.isLoaded(array("files")[row]));
        shadowOf(episode).clickMenuItem(R.id.stop);
        pump();
        assertEquals(PlaybackState.Stopped, audio.getState());
        shadowOf(episode).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void trackInfoDialogShowsTheEpisodeAndTheLiveStreamStats() throws Exception {
        final SherlockListActivity list = openList();
        chooseHidden(list, 0, 6);
        pump();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(array("titles")[0], ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(array("descriptions")[0], ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        // The live stream's row, after the playlist entry above it was expanded.
        final int stream = row("stream") == -1 ? -1 : expectedTitles().indexOf(array("titles")[row("stream")]);
        if (stream != -1) {
            info.dismiss();
            // Robolectric prepares a managed dialog only when it creates it.
            list.removeDialog(2);
            chooseHidden(list, stream, 6);
            pump();
            info = ShadowDialog.getLatestDialog();
            final String stats = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
            assertTrue(stats, stats.startsWith("Status: online"));
            assertTrue(((TextView) info.findViewById(R.id.title_text)).getText().toString().endsWith("Podcast " + number + " live"));
        }
    }

    @Test
    public void shareAnEpisodeAndOpenThePreferences() throws Exception {
        final SherlockListActivity list = openList();
        choose(list, 0, 4);
        final Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.listening_to) + " " + array("titles")[0] + " " + array("files")[0],
                share.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(list).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }
}

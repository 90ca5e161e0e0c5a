package com.mivorio.dev232445.app294309;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.android.internal.view.menu.ContextMenuBuilder;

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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The list and episode screens of Podcast6536 and Podcast6537 doing their jobs as the program
 * joins them, over the real services (ScreenServices), with the stand-in host on loopback for the
 * remote episodes, lists and the live stream.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Podcast6536And6537Test {
    private static final String A = "com.mivorio.dev232445.app294309.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "Podcast{0}")
    public static Collection<Object[]> podcasts() {
        return Arrays.asList(new Object[] {6536}, new Object[] {6537});
    }

    private final int number;
    private final Application app = RuntimeEnvironment.getApplication();
    private ScreenServices services;
    private AudioService audio;
    private AudioCacheService cache;

    public Podcast6536And6537Test(int number) {
        this.number = number;
    }

    @Before
    public void setUp() throws Exception {
        PodcastHost.start(PodcastHost.DEFAULT_PORT);
        services = new ScreenServices();
        // background work (cache sync, track info, file deletion) runs when it is started
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        services.close();
        PodcastHost.stop();
    }

    private String[] array(String kind) {
        return app.getResources().getStringArray(
                app.getResources().getIdentifier("Podcast" + number + "_track_" + kind, "array", app.getPackageName()));
    }

    private Class<? extends Activity> screen(String suffix) throws Exception {
        return Class.forName(A + "Podcast" + number + suffix).asSubclass(Activity.class);
    }

    private void run() throws Exception {
        services.run();
    }

    private void elapse(long millis) throws Exception {
        ScreenServices.elapse(millis);
        run();
    }

    private Activity open() throws Exception {
        Activity list = Robolectric.buildActivity(screen("")).setup().get();
        run();
        audio = services.bound(AudioService.class);
        cache = services.bound(AudioCacheService.class);
        return list;
    }

    /** The services started and not yet run, each as "class action" (binds list none). */
    private List<String> started() {
        List<String> started = new ArrayList<String>();
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
                intent = shadowOf(app).getNextStartedService()) {
            started.add(intent.getComponent().getShortClassName() + " " + intent.getAction());
        }
        return started;
    }

    /** How often the playlist manager has sent this broadcast. */
    private int broadcasts(String action) {
        int count = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            count += intent.getAction().equals(A + "Podcast" + number + ".PlaylistManager.broadcast." + action) ? 1 : 0;
        }
        return count;
    }

    private ListView rows(Activity list) {
        return (ListView) list.findViewById(android.R.id.list);
    }

    private View row(Activity list, int position) {
        return rows(list).getAdapter().getView(position, null, rows(list));
    }

    private List<String> titles(Activity list) {
        List<String> titles = new ArrayList<String>();
        for (int position = 0; position < rows(list).getAdapter().getCount(); position++) {
            titles.add(text(row(list, position), R.id.title));
        }
        return titles;
    }

    private List<MenuItem> contextMenu(Activity list, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        list.onCreateContextMenu(menu, rows(list), new AdapterView.AdapterContextMenuInfo(null, position, 0));
        List<MenuItem> items = new ArrayList<MenuItem>();
        for (int i = 0; i < menu.size(); i++) {
            items.add(menu.getItem(i));
        }
        return items;
    }

    /** The titles of the context menu that the list screen builds for a row. */
    private List<String> menu(Activity list, int position) {
        List<String> titles = new ArrayList<String>();
        for (MenuItem item : contextMenu(list, position)) {
            titles.add(item.getTitle().toString());
        }
        return titles;
    }

    private void select(Activity list, int position, int title) throws Exception {
        pick(list, position, title);
        run();
    }

    /** Picks the entry; the services the screen starts are not run yet. */
    private void pick(Activity list, int position, int title) {
        for (MenuItem item : contextMenu(list, position)) {
            if (item.getTitle().toString().equals(app.getString(title))) {
                list.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError(app.getString(title) + " is not offered for row " + position);
    }

    /** A context menu entry the screen handles (group, row) whether or not its menu offers it. */
    private void selectGroup(Activity list, int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        list.onContextItemSelected(item);
    }

    private void click(Activity screen, int id) throws Exception {
        View button = new View(screen);
        button.setId(id);
        ((View.OnClickListener) screen).onClick(button);
        run();
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void listScreenShowsItsPodcastAndEpisodesAndRefreshExpandsAgain() throws Exception {
        Activity list = open();

        assertEquals("Podcast " + number, ((SherlockListActivity) list).getSupportActionBar().getTitle());
        List<String> rows = titles(list);
        if (!Arrays.asList(array("types")).contains("playlist")) {
            assertEquals(Arrays.asList(array("titles")), rows);
            return;
        }
        // the expandable entry became the episodes of its list, saved by the playlist manager
        assertEquals(array("titles")[0], rows.get(0));
        assertTrue(rows.contains("Extra 1 of podcast " + number));
        assertEquals(1, broadcasts("PLAYLIST_EXPANDED"));

        // opened again, the screen loads the saved playlist: the host is not asked
        PodcastHost.stop();
        assertEquals(rows, titles(open()));

        assertEquals(1, broadcasts("PLAYLIST_LOADED"));
        PodcastHost.start(PodcastHost.DEFAULT_PORT);
        shadowOf(list).clickMenuItem(R.id.refresh);
        run();
        assertEquals(2, broadcasts("PLAYLIST_EXPANDED"));
        assertEquals(rows, titles(list));
    }

    @Test
    public void episodePlaysThroughTheAudioServiceAndTheControlsFollowIt() throws Exception {
        Activity list = open();
        String[] files = array("files");

        select(list, 1, R.string.podcast_context_menu_stream);
        assertTrue(audio.isPlaying());
        assertEquals(files[1], audio.getCurrentUrl());
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.play_marker).getVisibility());

        select(list, 1, R.string.podcast_context_menu_pause);
        assertTrue(audio.isPaused());
        click(list, R.id.next);
        assertEquals(files[2], audio.getCurrentUrl());
        click(list, R.id.prev);
        assertEquals(files[1], audio.getCurrentUrl());
        assertTrue(audio.isPlaying());

        elapse(3000);
        select(list, 1, R.string.podcast_context_menu_rewind);
        assertEquals(0, audio.getPosition());

        shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, audio.getPlaylist().getRepeatMode());

        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        Intent episode = shadowOf(list).getNextStartedActivity();
        assertEquals(A + "Podcast" + number + "_Episode", episode.getComponent().getClassName());
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));

        select(list, 1, R.string.podcast_context_menu_stop);
        assertFalse(audio.isActive());
    }

    @Test
    public void downloadedEpisodeShowsItsStateAndPlaysFromTheCache() throws Exception {
        Activity list = open();
        String url = array("files")[1];

        select(list, 1, R.string.podcast_context_menu_download);
        assertTrue(cache.isLoaded(url));
        assertEquals(app.getString(R.string.cache_state_downloaded), text(row(list, 1), R.id.status));
        assertFalse(menu(list, 1).contains(app.getString(R.string.podcast_context_menu_download)));

        select(list, 1, R.string.podcast_context_menu_play);
        assertTrue(audio.isPlaying());
        assertTrue(audio.isPlayingFromCache());
        select(list, 1, R.string.podcast_context_menu_stop);

        select(list, 1, R.string.podcast_context_menu_delete);
        assertFalse(cache.isLoaded(url));
        assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());

        // download and play: the episode plays from the cache once it is in
        select(list, 2, R.string.podcast_context_menu_download_and_play);
        assertEquals(array("files")[2], audio.getCurrentUrl());
        assertTrue(audio.isPlayingFromCache());
    }

    @Test
    public void contextMenuOffersWhatTheCacheStateOfTheEpisodeAllows() throws Exception {
        Activity list = open();
        String url = array("files")[1];
        String download = app.getString(R.string.podcast_context_menu_download);
        String downloadAndPlay = app.getString(R.string.podcast_context_menu_download_and_play);
        String stream = app.getString(R.string.podcast_context_menu_stream);
        String cancel = app.getString(R.string.podcast_context_menu_cancel_download);
        String share = app.getString(R.string.audio_context_menu_share);

        assertEquals(Arrays.asList(downloadAndPlay, download, stream, share), menu(list, 1));
        cache.putState(url, CacheState.STREAMING);
        assertEquals(Arrays.asList(download, share), menu(list, 1));
        cache.putState(url, CacheState.QUEUED);
        assertEquals(Arrays.asList(stream, share), menu(list, 1));
        cache.putState(url, CacheState.DOWNLOADING);
        assertEquals(Arrays.asList(cancel, share), menu(list, 1));

        // the bundled episode is played, never downloaded
        assertEquals(Arrays.asList(app.getString(R.string.podcast_context_menu_play), share), menu(list, 0));

        pick(list, 1, R.string.podcast_context_menu_cancel_download);
        assertTrue(started().contains(".FileDownloader " + A + "FileDownloader.action.CANCEL"));
    }

    @Test
    public void episodeScreenShowsTheEpisodeAndPlaysAndDownloadsIt() throws Exception {
        Activity list = open();
        String url = array("files")[1];
        rows(list).performItemClick(null, 1, 1);
        Activity episode = Robolectric.buildActivity(screen("_Episode"), shadowOf(list).getNextStartedActivity())
                .setup().get();
        run();
        View page = episode.findViewById(android.R.id.content);

        assertEquals(array("titles")[1], text(page, R.id.title_text));
        assertEquals(app.getString(R.string.x_of_y, 2, rows(list).getAdapter().getCount()), text(page, R.id.track_text));

        episode.findViewById(R.id.play).performClick();
        run();
        assertTrue(audio.isPlaying());
        assertEquals(url, audio.getCurrentUrl());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        elapse(2000);
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        assertTrue(seekBar.getProgress() >= 2000);
        assertEquals(FormatUtils.formatDurationMillis(seekBar.getProgress()), text(page, R.id.time_current));
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 10000, true);
        run();
        assertEquals(10000, audio.getPosition());

        // paused, the time blinks; playing again, it stays shown
        View time = episode.findViewById(R.id.time_current);
        episode.findViewById(R.id.pause).performClick();
        run();
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        assertEquals(View.INVISIBLE, time.getVisibility());
        elapse(ProgressSpinner.BLINK_INTERVAL_MS);
        assertEquals(View.VISIBLE, time.getVisibility());
        episode.findViewById(R.id.play).performClick();
        run();
        elapse(2 * ProgressSpinner.BLINK_INTERVAL_MS);
        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());

        shadowOf(episode).clickMenuItem(R.id.download);
        run();
        assertTrue(cache.isLoaded(url));
        assertEquals(app.getString(R.string.cache_state_downloaded), text(page, R.id.status_text));
        shadowOf(episode).clickMenuItem(R.id.delete);
        run();
        assertFalse(cache.isLoaded(url));
        assertEquals(app.getString(R.string.status_deleted), text(page, R.id.status_text));
        shadowOf(episode).clickMenuItem(R.id.stop);
        run();
        assertFalse(audio.isActive());
    }

    @Test
    public void trackInfoDialogShowsTheEpisodeAndTheLiveStreamStats() throws Exception {
        Activity list = open();

        selectGroup(list, 6, 1);
        run();
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.title_text).getRootView();
        assertEquals(array("titles")[1], text(info, R.id.title_text));
        assertEquals(array("descriptions")[1], text(info, R.id.description_text));

        int stream = Arrays.asList(array("types")).indexOf("stream");
        if (stream != -1) {
            // on a new screen, as Robolectric prepares a managed dialog only when it creates it
            list = open();
            selectGroup(list, 6, stream);
            run();
            info = ShadowDialog.getLatestDialog().findViewById(R.id.title_text).getRootView();
            assertTrue(text(info, R.id.shoutcast_text).startsWith("Status: online"));
            assertTrue(text(info, R.id.shoutcast_text).endsWith("Bitrate: 64"));
        }
    }

    @Test
    public void shareAndPreferencesFromTheMenusAndNoRingtoneEntries() throws Exception {
        Activity list = open();

        select(list, 1, R.string.audio_context_menu_share);
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.listening_to) + " " + array("titles")[1] + " " + array("files")[1],
                share.getStringExtra(Intent.EXTRA_TEXT));

        // ringtone, notification and alarm sound are off on these podcasts: not offered, not done
        for (MenuItem item : contextMenu(list, 1)) {
            assertTrue(item.getGroupId() > 3);
        }
        for (int group = 1; group <= 3; group++) {
            selectGroup(list, group, 1);
        }
        for (String service : started()) {
            assertFalse(service, service.startsWith(".SetRingtoneService"));
        }

        shadowOf(list).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }
}

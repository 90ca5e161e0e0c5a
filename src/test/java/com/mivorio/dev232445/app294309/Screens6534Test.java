/*
 * Runs the list and episode screen tests for Podcast6534 and Podcast6535, each run given the
 * podcast number and its list and episode activity classes, on ListScreenTestBase. Rows are
 * located through the playlist that AudioService holds rather than the raw arrays. rowOfType
 * widens each playlist entry of the types array into two remote rows, and url and expandedPlaylist
 * read items from audio's playlist by row index. Context entries are chosen by numeric group id.
 * Started activities are read from the application shadow and checked against the expected class
 * by startedActivity.
 */
package com.mivorio.dev232445.app294309;

import static com.mivorio.dev232445.app294309.PodcastScreens.PKG;
import static com.mivorio.dev232445.app294309.PodcastScreens.array;
import static com.mivorio.dev232445.app294309.PodcastScreens.contextMenu;
import static com.mivorio.dev232445.app294309.PodcastScreens.episodeContextMenu;
import static com.mivorio.dev232445.app294309.PodcastScreens.expectedTitles;
import static com.mivorio.dev232445.app294309.PodcastScreens.firstOfType;
import static com.mivorio.dev232445.app294309.PodcastScreens.groups;
import static com.mivorio.dev232445.app294309.PodcastScreens.managerBroadcasts;
import static com.mivorio.dev232445.app294309.PodcastScreens.offersDelete;
import static com.mivorio.dev232445.app294309.PodcastScreens.pick;
import static com.mivorio.dev232445.app294309.PodcastScreens.row;
import static com.mivorio.dev232445.app294309.PodcastScreens.rowTitles;
import static com.mivorio.dev232445.app294309.PodcastScreens.status;
import static com.mivorio.dev232445.app294309.PodcastScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;

import com.actionbarsherlock.app.SherlockListActivity;
import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The list and episode screens of Podcast6534 (expandable: bundled, remote, list of further
 * episodes, live stream) and Podcast6535 (bundled and remote episodes), run as the launcher starts
 * them, with the real services behind them (ScreenServices) and the stand-in host on loopback.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Screens6534Test extends ListScreenTestBase {

    /**
     * The number,# format keeps MessageFormat from grouping digits, so the runs are named
     * Podcast6534 and Podcast6535.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "Podcast{0,number,#}")
    public static Collection<Object[]> screens() {
        // Each run gets the podcast number, its list activity class and its episode activity
        // class, in the constructor's order.
        return Arrays.asList(new Object[][] {
                {6534, Podcast6534.class, Podcast6534_Episode.class},
                {6535, Podcast6535.class, Podcast6535_Episode.class}});
    }

    /**
     * Used to look up the theme index that gives the list's title and the podcast name it shares.
     */
    private final Class<? extends Activity> listClass;
    /**
     * The class that the go to current track item must start.
     */
    private final Class<? extends Activity> episodeClass;

    public Screens6534Test(int number, Class<? extends Activity> listClass, Class<? extends Activity> episodeClass) {
        // background work of the tasks runs where they are started; their results reach the screen on idle.
        super(number, new ScreenServices().runningBackgroundTasksAtOnce());
        this.listClass = listClass;
        this.episodeClass = episodeClass;
    }

    /** The next activity the screens started, which must be one of this type. */
    private Intent startedActivity(Class<?> type) {
        // Taking the intent off the application shadow's queue means each call checks the next
        // activity started since the last one; assertNotNull fails when nothing was started.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull(intent);
        // A null component turns into a failed equality rather than a NullPointerException.
        assertEquals(type.getName(), intent.getComponent() != null ? intent.getComponent().getClassName() : null);
        return intent;
    }

    /** The playlist the screen handed to the service (expanded when expandable). */
    private Playlist expandedPlaylist() {
        // The playlist is read from AudioService, so it must already have been handed over by the
        // opened screen, and the assert fails otherwise.
        Playlist playlist = audio.getPlaylist();
        assertNotNull(playlist);
        return playlist;
    }

    private String url(int row) {
        // The row index is used as the playlist index, since the rows and the playlist items share
        // positions.
        return expandedPlaylist().getItem(row).getUri();
    }

    /** The first row of that track type (the rows of a list of further episodes are remote ones). */
    private int rowOfType(String type) {
        // Each playlist entry becomes two remote rows: types of asset, playlist, stream give
        // asset, remote, remote, stream, so rowOfType("stream") is 3; a type that is absent gives
        // -1.
        List<String> types = new ArrayList<String>();
        for (String t : array(number, "types")) {
            if ("playlist".equals(t)) {
                types.add("remote");
                types.add("remote");
            } else {
                types.add(t);
            }
        }
        return types.indexOf(type);
    }

    /** Job 1: the screen opens with its podcast's title and rows; an expandable one is expanded, saved, reloaded and refreshed. */
    @Test
    public void listOpensWithTitleAndEpisodeRows() throws Exception {
        Activity screen = openList();

        // The expected title is the activity_titles entry at the theme index that ThemeHelper
        // gives the list class.
        int theme = ThemeHelper.getThemeIndex(app, listClass.getName());
        assertEquals(app.getResources().getStringArray(R.array.activity_titles)[theme],
                ((SherlockListActivity) screen).getSupportActionBar().getTitle());
        assertEquals(expectedTitles(number), rowTitles(screen));
        // A playlist entry in the types array marks an expandable podcast.
        if (firstOfType(number, "playlist") != -1) {
            // nothing saved yet: the load finds no playlist, so the arrays are expanded
            assertEquals(1, managerBroadcasts(number, "PLAYLIST_NOT_LOADED"));
            assertEquals(1, managerBroadcasts(number, "PLAYLIST_EXPANDED"));
            // saved after expanding: a second screen loads it instead of expanding again
            assertTrue(app.getFileStreamPath("Podcast" + number + "_playlist.json").exists());
            // The second screen opens while the saved file exists, so the manager loads the file.
            Activity again = openList();
            assertEquals(expectedTitles(number), rowTitles(again));
            assertEquals(1, managerBroadcasts(number, "PLAYLIST_LOADED"));
            assertEquals(1, managerBroadcasts(number, "PLAYLIST_EXPANDED"));
            // refresh expands the arrays again
            services.clickMenuItem(again, R.id.refresh);
            // Refresh raises the expansion count from 1 to 2.
            assertEquals(2, managerBroadcasts(number, "PLAYLIST_EXPANDED"));
            assertEquals(expectedTitles(number), rowTitles(again));
        } else {
            // built from the arrays: nothing to load or expand
            assertEquals(0, managerBroadcasts(number, "PLAYLIST_NOT_LOADED") + managerBroadcasts(number, "PLAYLIST_LOADED")
                    + managerBroadcasts(number, "PLAYLIST_EXPANDED"));
        }
    }

    /** Job 2: a row plays through AudioService; pause, next, previous, stop, repeat and "go to current track". */
    @Test
    public void listPlaysThroughAudioService() throws Exception {
        Activity screen = openList();

        // Group 15 plays row 0.
        services.select(screen, 0, 15);
        assertTrue(audio.isPlaying());
        assertEquals(0, audio.getTrackIndex());
        // The current item's title is the first expected row title, so the playing track is row 0.
        assertEquals(expectedTitles(number).get(0), audio.getCurrentItem().getTitle());
        assertEquals(View.VISIBLE, row(screen, 0).findViewById(R.id.play_marker).getVisibility());

        services.tap(screen, R.id.pause);
        assertTrue(audio.isPaused());
        services.tap(screen, R.id.next);
        assertEquals(1, audio.getTrackIndex());
        services.tap(screen, R.id.prev);
        assertEquals(0, audio.getTrackIndex());

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, audio.getPlaylist().getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(PlayOrder.SEQUENTIAL, audio.getPlaylist().getPlayOrder());

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // startedActivity also asserts that the started activity is the podcast's episode class.
        Intent episode = startedActivity(episodeClass);
        assertEquals(0, episode.getIntExtra("TRACK_INDEX", -1));

        services.tap(screen, R.id.stop);
        assertEquals(PlaybackState.Stopped, audio.getState());
    }

    /** Job 3: download, play from the cache, delete; download and play; cancel; the rows show the cache state. */
    @Test
    public void contextMenuDownloadsPlaysFromCacheAndDeletes() throws Exception {
        Activity screen = openList();
        int row = rowOfType("remote");
        String url = url(row);

        // Group 12 downloads the row; with background tasks run at once it has finished when
        // select returns.
        services.select(screen, row, 12);
        assertEquals(CacheState.DOWNLOADED, cache.getState(url));
        // getString gives the local path of the download, which must exist as a file.
        assertTrue(new File(cache.getString(url)).exists());
        assertEquals(CacheState.DOWNLOADED.getLabel(app), status(screen, row));

        // Group 15 then plays the downloaded row from the cache.
        services.select(screen, row, 15);
        assertTrue(audio.isPlaying());
        assertTrue(audio.isPlayingFromCache());
        services.tap(screen, R.id.stop);

        // Group 19 deletes the download; getLocation gives the path that must no longer exist.
        services.select(screen, row, 19);
        assertFalse(new File(cache.getLocation(url)).exists());
        assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());

        // download and play: the finished download starts playing from the cache
        int other = row + 1;
        // Group 11, download and play, leaves the track index equal to the picked row.
        services.select(screen, other, 11);
        assertEquals(other, audio.getTrackIndex());
        assertTrue(audio.isPlaying());
        assertTrue(audio.isPlayingFromCache());

        // a running download can be cancelled
        cache.putState(url, CacheState.DOWNLOADING);
        // pick only picks the entry, so the cancel is read as the next service the application
        // started.
        pick(screen, row, 13);
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(PKG + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(url, cancel.getStringExtra(PKG + "extra.FROM_URI"));
    }

    /** Job 4: the episode screen opened from a row shows it and plays, pauses, downloads and deletes it. */
    @Test
    public void episodeScreenOpensFromRowAndPlaysAndDownloads() throws Exception {
        Activity screen = openList();
        int row = rowOfType("remote");
        Activity episode = services.openEpisode(screen, row);

        // The item is taken from the playlist at the same index as the row, which the screen is
        // expected to show.
        AudioItem item = expandedPlaylist().getItem(row);
        assertEquals(item.getTitle(), text(episode, R.id.title_text));
        // x_of_y is filled with the 1-based row and the playlist size.
        assertEquals(app.getString(R.string.x_of_y, row + 1, expandedPlaylist().size()), text(episode, R.id.track_text));
        assertEquals(item.getDescription(), text(episode, R.id.description_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());

        services.tap(episode, R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(row, audio.getTrackIndex());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());

        // the seek bar and the time follow the service's position broadcasts
        ScreenServices.elapse(3000);
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        assertTrue(seekBar.getProgress() > 0);
        // The time line must show the bar's progress through formatDurationMillis, so both follow
        // the same broadcast.
        assertEquals(FormatUtils.formatDurationMillis(seekBar.getProgress()), text(episode, R.id.time_current));

        services.tap(episode, R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());

        // Rewind from the options menu puts the position back to 0.
        services.clickMenuItem(episode, R.id.rewind);
        assertEquals(0, audio.getPosition());
        services.clickMenuItem(episode, R.id.stop);
        assertEquals(PlaybackState.Stopped, audio.getState());

        services.clickMenuItem(episode, R.id.download);
        assertEquals(CacheState.DOWNLOADED, cache.getState(item.getUri()));
        assertEquals(CacheState.DOWNLOADED.getLabel(app), text(episode, R.id.status_text));
        assertTrue(offersDelete(episode));

        // The episode screen's context menu is built so that its delete item, id 19, can be run
        // directly through onContextItemSelected.
        ContextMenuBuilder menu = episodeContextMenu(episode);
        assertNotNull(menu.findItem(19));
        episode.onContextItemSelected(menu.findItem(19));
        // services.run finishes the delete's work before the cache and the status are read.
        services.run();
        assertFalse(cache.isLoaded(item.getUri()));
        assertEquals(app.getString(R.string.status_deleted), text(episode, R.id.status_text));
        assertFalse(offersDelete(episode));
    }

    /**
     * Job 5: the track info dialog of a row (context group 6: the screens handle it, though their
     * menus do not offer it): a bundled episode's details, and a live stream's listener statistics
     * asked of its host.
     */
    @Test
    public void trackInfoDialogShowsTheRowsDetails() throws Exception {
        Activity screen = openList();
        // Row 0 is taken to be the bundled episode.
        AudioItem bundled = expandedPlaylist().getItem(0);

        Dialog dialog = services.trackInfo(screen, 0);
        assertTrue(dialog.isShowing());
        assertEquals(bundled.getTitle(), text(dialog, R.id.title_text));
        assertEquals(bundled.getDescription(), text(dialog, R.id.description_text));
        // A bundled episode shows no stream statistics.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());

        int stream = rowOfType("stream");
        // rowOfType gives -1 when the podcast has no stream row, which skips the stream checks.
        if (stream >= 0) {
            AudioItem live = expandedPlaylist().getItem(stream);
            // a screen of its own: Robolectric prepares a managed dialog only when it creates it
            dialog = services.trackInfo(openList(), stream);
            String separator = System.getProperty("line.separator");
            assertEquals(live.getTitle() + separator + separator + "Podcast " + number + " live",
                    text(dialog, R.id.title_text));
            String stats = text(dialog, R.id.shoutcast_text);
            // The message argument prints the whole statistics text when a check fails; the
            // listener count in between can vary and is not compared.
            assertTrue(stats, stats.startsWith("Status: online" + separator + "Current Listeners: "));
            assertTrue(stats, stats.endsWith(separator + "Max Listeners: 100" + separator + "Bitrate: 64"));
        }
    }

    /** Job 6: share from the options menu and from a row's context menu; preferences from the menus. */
    @Test
    public void shareAndPreferencesFromTheMenus() throws Exception {
        Activity screen = openList();
        String listeningTo = app.getString(R.string.listening_to);

        // nothing playing and no current episode: the podcast is shared
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // With nothing playing, the shared text is listening_to followed by the podcast's theme
        // name, looked up by the list class's theme index.
        int theme = ThemeHelper.getThemeIndex(app, listClass.getName());
        assertEquals(listeningTo + " " + ThemeHelper.getThemeName(app, theme), share.getStringExtra(Intent.EXTRA_TEXT));

        // a row's entry shares that row's episode (context ids are row positions, the playlist has no page offset)
        int row = rowOfType("remote") + 1;
        AudioItem item = expandedPlaylist().getItem(row);
        // Group 4 shares the picked row's episode.
        services.select(screen, row, 4);
        share = shadowOf(app).getNextStartedActivity();
        assertEquals(listeningTo + " " + item.getTitle() + " " + item.getUri(), share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(screen).clickMenuItem(R.id.preferences);
        // startedActivity asserts that PodcastPreferences was the next activity started.
        startedActivity(PodcastPreferences.class);
    }

    /** The rule behind job 3: which entries a remote row's context menu offers in each cache state. */
    @Test
    public void contextMenuOffersWhatTheCacheStateAllows() throws Exception {
        Activity screen = openList();
        int row = rowOfType("remote");
        String url = url(row);

        // Without a state, a remote row offers download and play (11), download (12), stream (14)
        // and share (4).
        assertEquals(Arrays.asList(11, 12, 14, 4), groups(contextMenu(screen, row)));
        cache.putState(url, CacheState.QUEUED);
        assertEquals(Arrays.asList(14, 4), groups(contextMenu(screen, row)));
        cache.putState(url, CacheState.DOWNLOADING);
        assertEquals(Arrays.asList(13, 4), groups(contextMenu(screen, row)));
        cache.putState(url, CacheState.STREAMING);
        assertEquals(Arrays.asList(12, 4), groups(contextMenu(screen, row)));
        // a saved position adds rewind
        cache.putState(url, CacheState.STOPPED);
        // A kept position with STOPPED adds rewind (18) before share.
        cache.putInt(url, 5000);
        assertEquals(Arrays.asList(11, 12, 14, 18, 4), groups(contextMenu(screen, row)));
        // a bundled episode plays at once
        assertEquals(Arrays.asList(15, 4), groups(contextMenu(screen, 0)));
    }
}

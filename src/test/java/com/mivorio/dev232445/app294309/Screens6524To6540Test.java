/*
 * Runs the list and episode screens of six podcasts as a parameterized Robolectric test.
 * ScreenServices runs the started services and, unlike in the 6523/6525 test, runs AsyncTasks
 * inline, so their results are ready when each action returns. Rows are found through
 * PodcastScreens data: firstOfType gives the first row of a kind such as remote, playlist or
 * stream (-1 when there is none), and expectedTitles gives the rows after any playlist has been
 * expanded. Tests act through the services helpers and check audio, cache, the menu groups
 * offered, started intents, toasts and dialogs. Some stop and restart PodcastHost to see what
 * still works without it.
 */
package com.mivorio.dev232445.app294309;

import static com.mivorio.dev232445.app294309.PodcastScreens.PKG;
import static com.mivorio.dev232445.app294309.PodcastScreens.array;
import static com.mivorio.dev232445.app294309.PodcastScreens.contextMenu;
import static com.mivorio.dev232445.app294309.PodcastScreens.expectedTitles;
import static com.mivorio.dev232445.app294309.PodcastScreens.firstOfType;
import static com.mivorio.dev232445.app294309.PodcastScreens.groups;
import static com.mivorio.dev232445.app294309.PodcastScreens.managerBroadcasts;
import static com.mivorio.dev232445.app294309.PodcastScreens.nextServiceRequest;
import static com.mivorio.dev232445.app294309.PodcastScreens.offersDelete;
import static com.mivorio.dev232445.app294309.PodcastScreens.pick;
import static com.mivorio.dev232445.app294309.PodcastScreens.pickHidden;
import static com.mivorio.dev232445.app294309.PodcastScreens.remoteEpisodeEntries;
import static com.mivorio.dev232445.app294309.PodcastScreens.rowTitles;
import static com.mivorio.dev232445.app294309.PodcastScreens.status;
import static com.mivorio.dev232445.app294309.PodcastScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.actionbarsherlock.app.SherlockListActivity;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The screens of Podcast6524, 6538, 6530, 6531, 6539 and 6540 (list and episode) under
 * Robolectric, with the stand-in host on localhost; the services they start are run as Android
 * would run them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Screens6524To6540Test extends ListScreenTestBase {

    @ParameterizedRobolectricTestRunner.Parameters(name = "Podcast{0}")
    public static Collection<Object[]> podcasts() {
        // One case per podcast, each passed to the constructor as number.
        return Arrays.asList(new Object[][] { { 6524 }, { 6538 }, { 6530 }, { 6531 }, { 6539 }, { 6540 } });
    }

    public Screens6524To6540Test(final int number) {
        // runningBackgroundTasksAtOnce makes the screens' AsyncTasks finish inside the action that
        // starts them, so no test here waits on a task.
        super(number, new ScreenServices().runningBackgroundTasksAtOnce());
    }

    @Test
    public void listOpensWithItsTitleAndEpisodesAndRefreshExpandsAgain() throws Exception {
        SherlockListActivity list = openList();
        assertEquals("Podcast " + number, list.getSupportActionBar().getTitle());
        // rowTitles must equal expectedTitles in order, so an expanded playlist's entries have to
        // appear in place of its row.
        assertEquals(expectedTitles(number), rowTitles(list));
        // Only podcasts that have a playlist entry go through the offline reopen and the refresh.
        if (firstOfType(number, "playlist") != -1) {
            // Expanded through the playlist manager and saved: opened again, it loads the saved
            // playlist without asking the host.
            PodcastHost.stop();
            list = openList();
            assertEquals(expectedTitles(number), rowTitles(list));
            // Restarted so that the refresh can reach the host.
            PodcastHost.start(PodcastHost.DEFAULT_PORT);
            // Counts PLAYLIST_EXPANDED broadcasts before the refresh; exactly one more afterwards
            // shows that the refresh expanded the playlist once.
            final int expanded = managerBroadcasts(number, "PLAYLIST_EXPANDED");
            services.clickMenuItem(list, R.id.refresh);
            assertEquals(expanded + 1, managerBroadcasts(number, "PLAYLIST_EXPANDED"));
            assertEquals(expectedTitles(number), rowTitles(list));
        }
    }

    @Test
    public void playingFollowsTheContextMenuButtonsAndMenu() throws Exception {
        final SherlockListActivity list = openList();
        // Group 15 on row 0 starts files[0] playing.
        services.select(list, 0, 15);
        assertTrue(audio.isPlaying());
        assertEquals(array(number, "files")[0], audio.getCurrentUrl());
        assertEquals(PlaybackState.Playing, audio.getPlaylist().getState());
        // After 3000 ms of playing, row 0's menu offers 16, 17 and 18 plus the share group 4.
        ScreenServices.elapse(3000);
        assertEquals(Arrays.asList(16, 17, 18, 4), groups(contextMenu(list, 0)));

        services.select(list, 0, 16);
        assertTrue(audio.isPaused());
        // After group 18, both the player's position and the position the cache holds for files[0]
        // are 0.
        services.select(list, 0, 18);
        assertEquals(0, audio.getPosition());
        assertEquals(0, cache.getInt(array(number, "files")[0]));

        // next and prev move the track index from 0 to 1 and back, and the player is playing again
        // afterwards.
        services.tap(list, R.id.next);
        assertEquals(1, audio.getTrackIndex());
        services.tap(list, R.id.prev);
        assertEquals(0, audio.getTrackIndex());
        assertTrue(audio.isPlaying());

        shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, audio.getPlaylist().getRepeatMode());
        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        final Intent current = shadowOf(list).getNextStartedActivity();
        assertEquals(PKG + "Podcast" + number + "_Episode", current.getComponent().getClassName());
        assertEquals(0, current.getIntExtra("TRACK_INDEX", -1));

        services.select(list, 0, 17);
        // Group 17 leaves the player Stopped.
        assertEquals(PlaybackState.Stopped, audio.getState());
    }

    @Test
    public void downloadPlayFromTheCacheAndDelete() throws Exception {
        final SherlockListActivity list = openList();
        // The first remote row; row + 1 is used further down, so another episode is expected after
        // it.
        final int row = firstOfType(number, "remote");
        final String url = array(number, "files")[row];
        assertEquals(Arrays.asList(11, 12, 14, 4), groups(contextMenu(list, row)));

        services.select(list, row, 12);
        assertTrue(cache.isLoaded(url));
        assertEquals(CacheState.DOWNLOADED.getLabel(list), status(list, row));
        assertEquals(Arrays.asList(15, 19, 4), groups(contextMenu(list, row)));

        services.select(list, row, 15);
        assertEquals(url, audio.getCurrentUrl());
        assertTrue(audio.isPlayingFromCache());
        services.select(list, row, 17);

        // The cache's string value for the URL is read as the local file path, and it is taken
        // before deletion so the file can still be checked afterwards.
        final File copy = new File(cache.getString(url));
        services.select(list, row, 19);
        assertFalse(cache.isLoaded(url));
        assertFalse(copy.exists());
        // Deleting also shows the downloaded_file_deleted toast.
        assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());

        // Download and play: the episode plays once it is in the cache.
        services.select(list, row + 1, 11);
        // Group 11 on the next row ends with that row playing from the cache.
        assertEquals(row + 1, audio.getTrackIndex());
        assertTrue(audio.isPlayingFromCache());
    }

    /** Which download entries a remote episode not in the cache offers in each cache state. */
    @Test
    public void contextMenuOfARemoteEpisodeFollowsItsCacheState() throws Exception {
        final SherlockListActivity list = openList();
        final int row = firstOfType(number, "remote");
        // Every CacheState is tried in turn; remoteEpisodeEntries gives the expected groups, and
        // the state's name labels a failure.
        for (CacheState state : CacheState.values()) {
            cache.putState(array(number, "files")[row], state);
            assertEquals(state.name(), remoteEpisodeEntries(state), groups(contextMenu(list, row)));
        }
        // Cancel asks the downloader to stop.
        cache.putState(array(number, "files")[row], CacheState.DOWNLOADING);
        // pick without run() leaves the cancel intent in the started queue, so it can be read
        // there instead of being handed to the downloader.
        pick(list, row, 13);
        final Intent cancel = nextServiceRequest();
        assertEquals(PKG + "FileDownloader.action.CANCEL", cancel.getAction());
        // The extra key is the package prefix plus extra.FROM_URI, and it carries the row's URL.
        assertEquals(array(number, "files")[row], cancel.getStringExtra(PKG + "extra.FROM_URI"));
    }

    @Test
    public void episodeScreenShowsItsEpisodeAndPlaysDownloadsAndStops() throws Exception {
        final SherlockListActivity list = openList();
        final int row = firstOfType(number, "remote");
        // The controller is kept so the screen can be stopped at the end.
        final ActivityController<? extends Activity> controller = services.startEpisode(list, row);
        final Activity episode = controller.get();
        assertEquals(array(number, "titles")[row], text(episode, R.id.title_text));
        // x_of_y counts from one and uses the expanded row count, e.g. row 2 of 7 rows shows
        // position 3 of 7.
        assertEquals(app.getString(R.string.x_of_y, row + 1, expectedTitles(number).size()), text(episode, R.id.track_text));
        assertEquals(array(number, "descriptions")[row], text(episode, R.id.description_text));

        services.tap(episode, R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(array(number, "files")[row], audio.getCurrentUrl());
        assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        // 2000 ms on the main looper shows as 0:02.
        ScreenServices.elapse(2000);
        assertEquals("0:02", text(episode, R.id.time_current));

        services.tap(episode, R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());

        assertFalse(offersDelete(episode));
        services.clickMenuItem(episode, R.id.download);
        assertTrue(cache.isLoaded(array(number, "files")[row]));
        assertTrue(offersDelete(episode));
        services.clickMenuItem(episode, R.id.delete);
        assertFalse(cache.isLoaded(array(number, "files")[row]));
        // with its host gone, the download fails, and the screen shows the cache's error for it
        PodcastHost.stop();
        services.clickMenuItem(episode, R.id.download);
        assertTrue(text(episode, R.id.status_text).startsWith("Error: "));
        services.clickMenuItem(episode, R.id.stop);
        assertEquals(PlaybackState.Stopped, audio.getState());
        shadowOf(episode).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(episode).getNextStartedActivity().getComponent().getClassName());

        // Stopped, the screen lets go of both services.
        controller.stop();
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void trackInfoDialogShowsTheEpisodeAndTheLiveStreamStats() throws Exception {
        final SherlockListActivity list = openList();
        // Uses ScreenServices.trackInfo, which relies on the inline AsyncTasks having filled the
        // dialog by the time it returns.
        Dialog info = services.trackInfo(list, 0);
        assertEquals(array(number, "titles")[0], text(info, R.id.title_text));
        assertEquals(array(number, "descriptions")[0], text(info, R.id.description_text));
        final int entry = firstOfType(number, "stream");
        if (entry != -1) {
            // The live stream's row, after any playlist entry above it was expanded.
            final int stream = expectedTitles(number).indexOf(array(number, "titles")[entry]);
            info.dismiss();
            // Robolectric prepares a managed dialog only when it creates it.
            list.removeDialog(2);
            info = services.trackInfo(list, stream);
            final String stats = text(info, R.id.shoutcast_text);
            assertTrue(stats, stats.startsWith("Status: online"));
            // The stream's title ends with Podcast followed by the number and live.
            assertTrue(text(info, R.id.title_text).endsWith("Podcast " + number + " live"));
        }
    }

    @Test
    public void shareAnEpisodeAndOpenThePreferencesButNoRingtone() throws Exception {
        final SherlockListActivity list = openList();
        // pick without run(): the share is an activity start, read from the screen's shadow.
        pick(list, 0, 4);
        final Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.listening_to) + " " + array(number, "titles")[0] + " " + array(number, "files")[0],
                share.getStringExtra(Intent.EXTRA_TEXT));
        // Ringtone, notification and alarm sound are off, as on the other podcasts: not offered,
        // and nothing is started if chosen.
        assertFalse(groups(contextMenu(list, 0)).contains(1));
        // Clears earlier starts, so the null check below covers only the three hidden picks.
        shadowOf(app).clearStartedServices();
        // Groups 1, 2 and 3 are each picked through the screen's handler even though the menu does
        // not offer them.
        for (int group = 1; group <= 3; group++) {
            pickHidden(list, 0, group);
        }
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(list).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }
}

package com.mivorio.dev232445.app294309;

import static com.mivorio.dev232445.app294309.PodcastScreens.PKG;
import static com.mivorio.dev232445.app294309.PodcastScreens.array;
import static com.mivorio.dev232445.app294309.PodcastScreens.groups;
import static com.mivorio.dev232445.app294309.PodcastScreens.listView;
import static com.mivorio.dev232445.app294309.PodcastScreens.managerBroadcasts;
import static com.mivorio.dev232445.app294309.PodcastScreens.pick;
import static com.mivorio.dev232445.app294309.PodcastScreens.pickHidden;
import static com.mivorio.dev232445.app294309.PodcastScreens.row;
import static com.mivorio.dev232445.app294309.PodcastScreens.rowTitles;
import static com.mivorio.dev232445.app294309.PodcastScreens.startedServices;
import static com.mivorio.dev232445.app294309.PodcastScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;

import com.actionbarsherlock.app.SherlockListActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The list and episode screens of Podcast6541 and Podcast6542 doing their jobs as the program
 * joins them, over the real services (ScreenServices), with the stand-in host on loopback.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Podcast6541And6542Test extends ListScreenTestBase {

    @ParameterizedRobolectricTestRunner.Parameters(name = "Podcast{0}")
    public static Collection<Object[]> podcasts() {
        return Arrays.asList(new Object[] {6541}, new Object[] {6542});
    }

    public Podcast6541And6542Test(int number) {
        super(number, new ScreenServices().runningBackgroundTasksAtOnce());
    }

    @Test
    public void listScreenShowsItsPodcastAndEpisodesAndRefreshExpandsAgain() throws Exception {
        Activity list = openList();

        assertEquals("Podcast " + number, ((SherlockListActivity) list).getSupportActionBar().getTitle());
        List<String> rows = rowTitles(list);
        if (!Arrays.asList(array(number, "types")).contains("playlist")) {
            assertEquals(Arrays.asList(array(number, "titles")), rows);
            return;
        }
        // the expandable entry became the episodes of its list, saved by the playlist manager
        List<String> expected = new ArrayList<String>(Arrays.asList(array(number, "titles")).subList(0, 3));
        expected.addAll(Arrays.asList("Extra 1 of podcast " + number, "Extra 2 of podcast " + number));
        assertEquals(expected, rows);
        assertEquals(1, managerBroadcasts(number, "PLAYLIST_EXPANDED"));

        // opened again, the screen loads the saved playlist: the host is not asked
        PodcastHost.stop();
        assertEquals(rows, rowTitles(openList()));
        assertEquals(1, managerBroadcasts(number, "PLAYLIST_LOADED"));

        PodcastHost.start(PodcastHost.DEFAULT_PORT);
        services.clickMenuItem(list, R.id.refresh);
        assertEquals(2, managerBroadcasts(number, "PLAYLIST_EXPANDED"));
        assertEquals(rows, rowTitles(list));
    }

    @Test
    public void episodePlaysThroughTheAudioServiceAndTheControlsFollowIt() throws Exception {
        Activity list = openList();
        String[] files = array(number, "files");

        services.select(list, 1, 14);
        assertTrue(audio.isPlaying());
        assertEquals(files[1], audio.getCurrentUrl());
        assertTrue(groups(list, 1).containsAll(Arrays.asList(16, 17)));

        services.select(list, 1, 16);
        assertTrue(audio.isPaused());
        services.click(list, R.id.next);
        assertEquals(files[2], audio.getCurrentUrl());
        services.click(list, R.id.prev);
        assertEquals(files[1], audio.getCurrentUrl());
        assertTrue(audio.isPlaying());

        services.elapseAndRun(3000);
        services.select(list, 1, 18);
        assertEquals(0, audio.getPosition());
        assertEquals(0, cache.getInt(files[1]));

        shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, audio.getPlaylist().getRepeatMode());

        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        Intent episode = shadowOf(list).getNextStartedActivity();
        assertEquals(PKG + "Podcast" + number + "_Episode", episode.getComponent().getClassName());
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));

        services.select(list, 1, 17);
        assertFalse(audio.isActive());
    }

    @Test
    public void downloadedEpisodeShowsItsStateAndPlaysFromTheCache() throws Exception {
        Activity list = openList();
        String url = array(number, "files")[1];

        services.select(list, 1, 12);
        assertTrue(cache.isLoaded(url));
        assertEquals(app.getString(R.string.cache_state_downloaded), text(row(list, 1), R.id.status));
        assertEquals(Arrays.asList(15, 19, 4), groups(list, 1));

        services.select(list, 1, 15);
        assertTrue(audio.isPlaying());
        assertTrue(audio.isPlayingFromCache());
        services.select(list, 1, 17);

        services.select(list, 1, 19);
        assertFalse(cache.isLoaded(url));
        assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());

        // download and play: the episode plays from the cache once it is in
        services.select(list, 2, 11);
        assertEquals(array(number, "files")[2], audio.getCurrentUrl());
        assertTrue(audio.isPlayingFromCache());
    }

    /** Which entries a row offers: the bundled episode is played, a remote one by its cache state. */
    @Test
    public void contextMenuOffersWhatTheCacheStateOfTheEpisodeAllows() throws Exception {
        Activity list = openList();
        String url = array(number, "files")[1];

        assertEquals(Arrays.asList(15, 4), groups(list, 0));
        assertEquals(Arrays.asList(11, 12, 14, 4), groups(list, 1));
        cache.putState(url, CacheState.STREAMING);
        assertEquals(Arrays.asList(12, 4), groups(list, 1));
        cache.putState(url, CacheState.QUEUED);
        assertEquals(Arrays.asList(14, 4), groups(list, 1));
        cache.putState(url, CacheState.PAUSED);
        assertEquals(Arrays.asList(11, 12, 14, 4), groups(list, 1));
        cache.putState(url, CacheState.DOWNLOADING);
        assertEquals(Arrays.asList(13, 4), groups(list, 1));

        pick(list, 1, 13);
        assertTrue(startedServices().contains(".FileDownloader " + PKG + "FileDownloader.action.CANCEL"));
    }

    @Test
    public void episodeScreenShowsTheEpisodeAndPlaysAndDownloadsIt() throws Exception {
        Activity list = openList();
        String url = array(number, "files")[1];
        Activity episode = services.openEpisode(list, 1);
        View page = episode.findViewById(android.R.id.content);

        assertEquals(array(number, "titles")[1], text(page, R.id.title_text));
        assertEquals(app.getString(R.string.x_of_y, 2, listView(list).getAdapter().getCount()), text(page, R.id.track_text));
        assertEquals(array(number, "descriptions")[1], text(page, R.id.description_text));

        services.tap(episode, R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(url, audio.getCurrentUrl());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        services.elapseAndRun(2000);
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        assertTrue(seekBar.getProgress() >= 2000);
        assertEquals(FormatUtils.formatDurationMillis(seekBar.getProgress()), text(page, R.id.time_current));
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 10000, true);
        services.run();
        assertEquals(10000, audio.getPosition());

        // paused, the time blinks
        View time = episode.findViewById(R.id.time_current);
        services.tap(episode, R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        assertEquals(View.INVISIBLE, time.getVisibility());
        services.elapseAndRun(ProgressSpinner.BLINK_INTERVAL_MS);
        assertEquals(View.VISIBLE, time.getVisibility());

        services.clickMenuItem(episode, R.id.download);
        assertTrue(cache.isLoaded(url));
        assertEquals(app.getString(R.string.cache_state_downloaded), text(page, R.id.status_text));
        services.clickMenuItem(episode, R.id.stop);
        assertFalse(audio.isActive());
        shadowOf(episode).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void trackInfoDialogShowsTheEpisode() throws Exception {
        Activity list = openList();

        for (int position = 0; position < 2; position++) {
            // bundled and remote episode; Robolectric prepares a managed dialog only when it creates it
            list.removeDialog(2);
            Dialog info = services.trackInfo(list, position);
            assertEquals(array(number, "titles")[position], text(info, R.id.title_text));
            assertEquals(array(number, "descriptions")[position], text(info, R.id.description_text));
        }
    }

    @Test
    public void shareAndPreferencesFromTheMenusAndNoRingtoneEntries() throws Exception {
        Activity list = openList();

        services.select(list, 1, 4);
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.listening_to) + " " + array(number, "titles")[1] + " " + array(number, "files")[1],
                share.getStringExtra(Intent.EXTRA_TEXT));

        // ringtone, notification and alarm sound are off on these podcasts: not offered, not done
        for (int group : groups(list, 1)) {
            assertTrue(group > 3);
        }
        for (int group = 1; group <= 3; group++) {
            pickHidden(list, 1, group);
        }
        for (String service : startedServices()) {
            assertFalse(service, service.startsWith(".SetRingtoneService"));
        }

        shadowOf(list).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }
}

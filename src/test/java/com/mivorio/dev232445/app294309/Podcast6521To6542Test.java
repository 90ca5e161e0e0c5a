/*
 * Runs each test once for each podcast number listed in podcasts(). The expectations come from
 * that podcast's resource arrays through PodcastScreens (array, expectedTitles, firstOfType), not
 * from fixed titles. ListScreenTestBase supplies number, services, app, audio, cache and
 * openList(). Context-menu entries are mostly picked by their string title with selectTitled or
 * pickTitled, and assertEntries checks both the group ids and the titles that a row offers. Checks
 * that need a playlist or stream entry end early, or are skipped, when firstOfType returns -1.
 */
package com.mivorio.dev232445.app294309;

import static com.mivorio.dev232445.app294309.PodcastScreens.PKG;
import static com.mivorio.dev232445.app294309.PodcastScreens.array;
import static com.mivorio.dev232445.app294309.PodcastScreens.contextMenuTitles;
import static com.mivorio.dev232445.app294309.PodcastScreens.expectedTitles;
import static com.mivorio.dev232445.app294309.PodcastScreens.firstOfType;
import static com.mivorio.dev232445.app294309.PodcastScreens.groups;
import static com.mivorio.dev232445.app294309.PodcastScreens.listView;
import static com.mivorio.dev232445.app294309.PodcastScreens.managerBroadcasts;
import static com.mivorio.dev232445.app294309.PodcastScreens.offersDelete;
import static com.mivorio.dev232445.app294309.PodcastScreens.pickHidden;
import static com.mivorio.dev232445.app294309.PodcastScreens.pickTitled;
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
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The list and episode screens of Podcast6521, 6522, 6536, 6537, 6541 and 6542 doing their jobs
 * as the program joins them, over the real services (ScreenServices), with the stand-in host on
 * loopback for the remote episodes, lists and the live stream.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Podcast6521To6542Test extends ListScreenTestBase {

    /**
     * The name pattern shows each run as Podcast6521, Podcast6522 and so on in reports.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "Podcast{0}")
    public static Collection<Object[]> podcasts() {
        // Each one-element array becomes a single call to the int constructor.
        return Arrays.asList(new Object[] {6521}, new Object[] {6522}, new Object[] {6536}, new Object[] {6537},
                new Object[] {6541}, new Object[] {6542});
    }

    public Podcast6521To6542Test(int number) {
        // The screens' background tasks run as soon as they start, so cache changes and deletions
        // can be asserted straight after each action without polling.
        super(number, new ScreenServices().runningBackgroundTasksAtOnce());
    }

    @Test
    public void listScreenShowsItsPodcastAndEpisodesAndRefreshExpandsAgain() throws Exception {
        Activity list = openList();

        assertEquals("Podcast " + number, ((SherlockListActivity) list).getSupportActionBar().getTitle());
        List<String> rows = rowTitles(list);
        // the expandable entry, if any, became the episodes of its list, saved by the playlist manager
        assertEquals(expectedTitles(number), rows);
        // A podcast whose arrays contain no playlist entry has nothing to expand, save or refresh,
        // so the test ends after the title and row check.
        if (firstOfType(number, "playlist") == -1) {
            return;
        }
        // handedActions records each action passed to a service, which shows that the expansion
        // went through the playlist manager's EXPAND action.
        assertTrue(services.handedActions.contains(PKG + "Podcast" + number + ".PlaylistManager.action.EXPAND"));
        assertEquals(1, managerBroadcasts(number, "PLAYLIST_EXPANDED"));

        // opened again, the screen loads the saved playlist: the host is not asked
        PodcastHost.stop();
        assertEquals(rows, rowTitles(openList()));
        assertEquals(1, managerBroadcasts(number, "PLAYLIST_LOADED"));

        // The host is restarted before refresh, because refresh expands through it again.
        PodcastHost.start(PodcastHost.DEFAULT_PORT);
        // Cleared so that the next contains check sees only the action triggered by refresh.
        services.handedActions.clear();
        services.clickMenuItem(list, R.id.refresh);
        assertTrue(services.handedActions.contains(PKG + "Podcast" + number + ".PlaylistManager.action.EXPAND"));
        assertEquals(2, managerBroadcasts(number, "PLAYLIST_EXPANDED"));
        assertEquals(rows, rowTitles(list));
    }

    @Test
    public void episodePlaysThroughTheAudioServiceAndTheControlsFollowIt() throws Exception {
        Activity list = openList();
        String[] files = array(number, "files");

        services.selectTitled(list, 1, R.string.podcast_context_menu_stream);
        assertTrue(audio.isPlaying());
        assertEquals(files[1], audio.getCurrentUrl());
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.play_marker).getVisibility());
        // Once row 1 is playing, its menu includes pause (16) and stop (17).
        assertTrue(groups(list, 1).containsAll(Arrays.asList(16, 17)));

        services.selectTitled(list, 1, R.string.podcast_context_menu_pause);
        assertTrue(audio.isPaused());
        // The service is paused here. Next moves it to files[2], and previous returns it to
        // files[1] and leaves it playing.
        services.tap(list, R.id.next);
        assertEquals(files[2], audio.getCurrentUrl());
        services.tap(list, R.id.prev);
        assertEquals(files[1], audio.getCurrentUrl());
        assertTrue(audio.isPlaying());

        services.elapseAndRun(3000);
        services.selectTitled(list, 1, R.string.podcast_context_menu_rewind);
        assertEquals(0, audio.getPosition());
        // Rewind clears both the live position and the resume position that the cache stores under
        // the file's URL.
        assertEquals(0, cache.getInt(files[1]));

        shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, audio.getPlaylist().getRepeatMode());

        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        Intent episode = shadowOf(list).getNextStartedActivity();
        assertEquals(PKG + "Podcast" + number + "_Episode", episode.getComponent().getClassName());
        // The episode screen opens for the service's current track, which is row 1.
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));

        services.selectTitled(list, 1, R.string.podcast_context_menu_stop);
        // After stop the service is no longer active, neither playing nor paused.
        assertFalse(audio.isActive());
    }

    @Test
    public void downloadedEpisodeShowsItsStateAndPlaysFromTheCache() throws Exception {
        Activity list = openList();
        String url = array(number, "files")[1];

        services.selectTitled(list, 1, R.string.podcast_context_menu_download);
        assertTrue(cache.isLoaded(url));
        assertEquals(app.getString(R.string.cache_state_downloaded), text(row(list, 1), R.id.status));
        // A downloaded remote row offers only play (15), delete (19) and share (4). Download and
        // stream are no longer listed.
        assertEntries(list, 1, 15, 19, 4);

        services.selectTitled(list, 1, R.string.podcast_context_menu_play);
        assertTrue(audio.isPlaying());
        assertTrue(audio.isPlayingFromCache());
        services.selectTitled(list, 1, R.string.podcast_context_menu_stop);

        services.selectTitled(list, 1, R.string.podcast_context_menu_delete);
        // Background tasks run at once, so the cache has dropped the URL immediately, without
        // waiting.
        assertFalse(cache.isLoaded(url));
        assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());

        // download and play: the episode plays from the cache once it is in
        services.selectTitled(list, 2, R.string.podcast_context_menu_download_and_play);
        // Row 2 becomes the current track, and it plays from its new cached copy rather than
        // streaming.
        assertEquals(array(number, "files")[2], audio.getCurrentUrl());
        assertTrue(audio.isPlayingFromCache());
    }

    /** Which entries a row offers: the bundled episode is played, never downloaded; a remote one by its cache state. */
    @Test
    public void contextMenuOffersWhatTheCacheStateOfTheEpisodeAllows() throws Exception {
        Activity list = openList();
        String url = array(number, "files")[1];

        // Row 0 is the bundled episode, so it offers only play and share, whatever the cache
        // holds.
        assertEntries(list, 0, 15, 4);
        // With no cache state set, a remote row offers download and play, download, stream and
        // share. The states below narrow this: STREAMING leaves download, QUEUED leaves stream,
        // PAUSED restores the full set, and DOWNLOADING leaves cancel.
        assertEntries(list, 1, 11, 12, 14, 4);
        cache.putState(url, CacheState.STREAMING);
        assertEntries(list, 1, 12, 4);
        cache.putState(url, CacheState.QUEUED);
        assertEntries(list, 1, 14, 4);
        cache.putState(url, CacheState.PAUSED);
        assertEntries(list, 1, 11, 12, 14, 4);
        cache.putState(url, CacheState.DOWNLOADING);
        assertEntries(list, 1, 13, 4);

        pickTitled(list, 1, app.getString(R.string.podcast_context_menu_cancel_download));
        // startedServices lists each started service as the class name with a leading dot, a
        // space, then the action. This is how the cancel request is matched.
        assertTrue(startedServices().contains(".FileDownloader " + PKG + "FileDownloader.action.CANCEL"));
    }

    @Test
    public void episodeScreenShowsTheEpisodeAndPlaysAndDownloadsIt() throws Exception {
        Activity list = openList();
        String url = array(number, "files")[1];
        Activity episode = services.openEpisode(list, 1);
        // The content view is used as the root for looking up the episode screen's text fields.
        View page = episode.findViewById(android.R.id.content);

        assertEquals(array(number, "titles")[1], text(page, R.id.title_text));
        // The x_of_y string takes the one-based position (2 for row 1) and the row count of the
        // list screen.
        assertEquals(app.getString(R.string.x_of_y, 2, listView(list).getAdapter().getCount()), text(page, R.id.track_text));
        assertEquals(array(number, "descriptions")[1], text(page, R.id.description_text));

        services.tap(episode, R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(url, audio.getCurrentUrl());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        services.elapseAndRun(2000);
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        assertTrue(seekBar.getProgress() >= 2000);
        // The screen formats the time with the same FormatUtils call, so the text must match
        // whatever progress the bar shows.
        assertEquals(FormatUtils.formatDurationMillis(seekBar.getProgress()), text(page, R.id.time_current));
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 10000, true);
        services.run();
        // With tasks run at once, the seek reaches the service exactly, so the position equals
        // 10000 rather than just a lower bound.
        assertEquals(10000, audio.getPosition());

        // paused, the time blinks; playing again, it stays shown
        View time = episode.findViewById(R.id.time_current);
        services.tap(episode, R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        // Right after pausing, the time is hidden. It reappears after one BLINK_INTERVAL_MS, so it
        // alternates on each interval.
        assertEquals(View.INVISIBLE, time.getVisibility());
        services.elapseAndRun(ProgressSpinner.BLINK_INTERVAL_MS);
        assertEquals(View.VISIBLE, time.getVisibility());
        services.tap(episode, R.id.play);
        // Two full intervals after play is pressed, the time is still visible, so blinking stops
        // while the episode plays.
        services.elapseAndRun(2 * ProgressSpinner.BLINK_INTERVAL_MS);
        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());

        services.clickMenuItem(episode, R.id.download);
        assertTrue(cache.isLoaded(url));
        assertEquals(app.getString(R.string.cache_state_downloaded), text(page, R.id.status_text));
        assertTrue(offersDelete(episode));
        services.clickMenuItem(episode, R.id.delete);
        assertFalse(cache.isLoaded(url));
        assertFalse(offersDelete(episode));
        // After deletion the status line shows the deleted text, not an empty state.
        assertEquals(app.getString(R.string.status_deleted), text(page, R.id.status_text));
        services.clickMenuItem(episode, R.id.stop);
        assertFalse(audio.isActive());
        shadowOf(episode).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void trackInfoDialogShowsTheEpisodeAndTheLiveStreamStats() throws Exception {
        Activity list = openList();
        // the bundled file's tags, known by its place in the package: it is read from the playlist folder
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The bundled first file is opened from the podcast's playlist folder in the assets, so
        // the data source key matches the one the screen uses.
        AssetFileDescriptor bundled = app.getAssets().openFd(
                "Podcast" + number + "/podcast_playlist_294309_232445_" + number + "/" + array(number, "files")[0]);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(bundled.getFileDescriptor(),
                bundled.getStartOffset(), bundled.getLength()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The hosts");

        // Position 0 is the bundled episode and position 1 the first remote one. Both dialogs must
        // show their own title and description.
        for (int position = 0; position < 2; position++) {
            // bundled and remote episode; Robolectric prepares a managed dialog only when it creates it
            list.removeDialog(2);
            Dialog info = services.trackInfo(list, position);
            assertEquals(array(number, "titles")[position], text(info, R.id.title_text));
            assertEquals(array(number, "descriptions")[position], text(info, R.id.description_text));
        }
        // The dialog is removed again so that the artist read below comes from a newly created
        // dialog for row 0.
        list.removeDialog(2);
        assertEquals("The hosts", text(services.trackInfo(list, 0), R.id.artist_text));

        int stream = firstOfType(number, "stream");
        if (stream != -1) {
            // the live stream's row, after any expanded episodes above it (on a new screen, as
            // Robolectric prepares a managed dialog only when it creates it)
            list = openList();
            // Expanded episodes above the stream shift it down, so its row is found as the index
            // of its title in the expected row titles.
            Dialog info = services.trackInfo(list, expectedTitles(number).indexOf(array(number, "titles")[stream]));
            assertTrue(text(info, R.id.shoutcast_text).startsWith("Status: online"));
            assertTrue(text(info, R.id.shoutcast_text).endsWith("Bitrate: 64"));
        }
    }

    @Test
    public void shareAndPreferencesFromTheMenusAndNoRingtoneEntries() throws Exception {
        Activity list = openList();

        services.selectTitled(list, 1, R.string.audio_context_menu_share);
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.listening_to) + " " + array(number, "titles")[1] + " " + array(number, "files")[1],
                share.getStringExtra(Intent.EXTRA_TEXT));

        // ringtone, notification and alarm sound are off on these podcasts: not offered, not done
        for (int group : groups(list, 1)) {
            // Groups 1 to 3 are the ringtone, notification and alarm entries, so every group this
            // row offers must be above 3.
            assertTrue(group > 3);
        }
        for (int group = 1; group <= 3; group++) {
            // Each hidden entry is run directly through the handler, to check that it starts
            // nothing even when reached.
            pickHidden(list, 1, group);
        }
        for (String service : startedServices()) {
            assertFalse(service, service.startsWith(".SetRingtoneService"));
        }

        shadowOf(list).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The row's context menu offers these groups (11 download and play, 12 download, 13 cancel
     * download, 14 stream, 15 play, 19 delete, 4 share), titled as the screen names them.
     */
    private void assertEntries(Activity list, int row, Integer... expected) {
        assertEquals(Arrays.asList(expected), groups(list, row));
        List<String> titles = new ArrayList<String>();
        for (int group : expected) {
            // Titles are collected in the order of expected, so the menu's own order is checked as
            // well as its contents.
            titles.add(app.getString(entryTitle(group)));
        }
        assertEquals(titles, contextMenuTitles(list, row));
    }

    /**
     * Maps a menu group to the string the screen uses as its title. Any group not listed,
     * including 4, maps to the share string, so an unknown group is caught only by the group-id
     * check in assertEntries.
     */
    private static int entryTitle(int group) {
        switch (group) {
            case 11:
                return R.string.podcast_context_menu_download_and_play;
            case 12:
                return R.string.podcast_context_menu_download;
            case 13:
                return R.string.podcast_context_menu_cancel_download;
            case 14:
                return R.string.podcast_context_menu_stream;
            case 15:
                return R.string.podcast_context_menu_play;
            case 19:
                return R.string.podcast_context_menu_delete;
            default:
                return R.string.audio_context_menu_share;
        }
    }
}

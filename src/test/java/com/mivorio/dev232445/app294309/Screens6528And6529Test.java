/*
 * Runs every test twice, once for podcast 6528 and once for 6529, on ListScreenTestBase, which
 * supplies the application, the bound audio and cache services, the services helper and the
 * podcast number. Each test opens the list screen through openList and drives it with the helper's
 * taps, menu clicks and context-menu picks chosen by entry title. It then checks the services'
 * state, the broadcasts the app sent and the views. Expected titles, URLs and descriptions come
 * from the podcast's arrays through PodcastScreens, so one test body serves both podcasts.
 * Branches on firstOfType let the same body cover a podcast with no playlist row or no stream row.
 */
package com.mivorio.dev232445.app294309;

import static com.mivorio.dev232445.app294309.PodcastScreens.PKG;
import static com.mivorio.dev232445.app294309.PodcastScreens.array;
import static com.mivorio.dev232445.app294309.PodcastScreens.contextMenuTitles;
import static com.mivorio.dev232445.app294309.PodcastScreens.expectedTitles;
import static com.mivorio.dev232445.app294309.PodcastScreens.firstOfType;
import static com.mivorio.dev232445.app294309.PodcastScreens.managerBroadcasts;
import static com.mivorio.dev232445.app294309.PodcastScreens.nextServiceRequest;
import static com.mivorio.dev232445.app294309.PodcastScreens.offersDelete;
import static com.mivorio.dev232445.app294309.PodcastScreens.pickTitled;
import static com.mivorio.dev232445.app294309.PodcastScreens.row;
import static com.mivorio.dev232445.app294309.PodcastScreens.rowTitles;
import static com.mivorio.dev232445.app294309.PodcastScreens.status;
import static com.mivorio.dev232445.app294309.PodcastScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockListActivity;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The list and episode screens of Podcast6528 (its playlist expanded and saved by its manager,
 * with a list of further episodes and a live stream) and Podcast6529 (its playlist built from its
 * arrays) under Robolectric, with the stand-in host on localhost; the services they start are run
 * as Android would run them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Screens6528And6529Test extends ListScreenTestBase {

    /**
     * Each inner array is one run: its single value becomes the constructor's number and is put
     * into the run's name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "Podcast{0}")
    public static Collection<Object[]> podcasts() {
        return Arrays.asList(new Object[][] { { 6528 }, { 6529 } });
    }

    /**
     * The base class gets the number and a ScreenServices set with runningBackgroundTasksAtOnce,
     * so the tests below read results straight after each action and never call waitFor.
     */
    public Screens6528And6529Test(final int number) {
        super(number, new ScreenServices().runningBackgroundTasksAtOnce());
    }

    /**
     * Returns null when no broadcast matched, so a caller that dereferences the result fails with
     * a NullPointerException rather than an assertion message.
     */
    private Intent lastBroadcast(final String action) {
        Intent last = null;
        // The shadow lists broadcasts in the order they were sent, so overwriting last on every
        // match leaves the most recent one.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((PKG + action).equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    @Test
    public void listOpensWithItsTitleAndEpisodesAndRefreshExpandsAgain() throws Exception {
        SherlockListActivity list = openList();
        assertEquals("Podcast " + number, list.getSupportActionBar().getTitle());
        assertEquals(expectedTitles(number), rowTitles(list));
        // A result of -1 is taken to mean the types array has no playlist entry, so the rows come
        // straight from the arrays.
        if (firstOfType(number, "playlist") == -1) {
            // Built from the arrays: the playlist manager is not asked.
            assertEquals(0, managerBroadcasts(number, "PLAYLIST_NOT_LOADED") + managerBroadcasts(number, "PLAYLIST_LOADED"));
            return;
        }
        // No saved playlist at first: expanded through the manager (the host's list of further
        // episodes) and saved; opened again, the saved playlist is loaded without the host.
        assertEquals(1, managerBroadcasts(number, "PLAYLIST_NOT_LOADED"));
        // The saved file lives in the app's files directory under "Podcast" + number +
        // "_playlist.json", e.g. Podcast6528_playlist.json.
        assertTrue(app.getFileStreamPath("Podcast" + number + "_playlist.json").exists());
        // The host is stopped before the list opens again, so matching titles show that the rows
        // came from the saved file and not from the host.
        PodcastHost.stop();
        list = openList();
        assertEquals(1, managerBroadcasts(number, "PLAYLIST_LOADED"));
        assertEquals(expectedTitles(number), rowTitles(list));
        // The host is restarted before refresh because refresh expands the playlist through the
        // host again.
        PodcastHost.start(PodcastHost.DEFAULT_PORT);
        // The count is taken before the click, so the check is relative to it and ignores how many
        // expansions earlier steps caused.
        final int expanded = managerBroadcasts(number, "PLAYLIST_EXPANDED");
        services.clickMenuItem(list, R.id.refresh);
        assertEquals(expanded + 1, managerBroadcasts(number, "PLAYLIST_EXPANDED"));
        assertEquals(expectedTitles(number), rowTitles(list));
    }

    @Test
    public void listPlaysPausesSkipsRepeatsAndStopsThroughTheService() throws Exception {
        final SherlockListActivity list = openList();
        // selectTitled finds the context menu entry of row 0 by its title and runs it.
        services.selectTitled(list, 0, "Play");
        assertTrue(audio.isPlaying());
        assertEquals(array(number, "files")[0], audio.getCurrentUrl());
        final ImageView marker = (ImageView) row(list, 0).findViewById(R.id.play_marker);
        assertEquals(View.VISIBLE, marker.getVisibility());
        // getCreatedFromResId shows that the marker's drawable was built from indicator_playing,
        // not merely that the marker is visible.
        assertEquals(R.drawable.indicator_playing, shadowOf(marker.getDrawable()).getCreatedFromResId());

        services.tap(list, R.id.pause);
        assertTrue(audio.isPaused());
        services.tap(list, R.id.next);
        // From track 0, next moves to 1 and prev moves back to 0.
        assertEquals(1, audio.getTrackIndex());
        services.tap(list, R.id.prev);
        assertEquals(0, audio.getTrackIndex());
        services.tap(list, R.id.play);
        assertTrue(audio.isPlaying());

        services.clickMenuItem(list, R.id.repeat_mode_single);
        assertEquals(RepeatMode.ONE_TRACK, audio.getPlaylist().getRepeatMode());
        // The repeat mode is also written, as the enum's name, to the preferences file PKG +
        // "SoundBoardActivity" under the key REPEAT_MODE.
        assertEquals("ONE_TRACK", app.getSharedPreferences(PKG + "SoundBoardActivity", 0).getString("REPEAT_MODE", null));
        services.clickMenuItem(list, R.id.goto_current_track);
        // getNextStartedActivity takes the intent off the shadow's queue, so a later call sees
        // only activities started after this one.
        final Intent current = shadowOf(list).getNextStartedActivity();
        assertEquals(PKG + "Podcast" + number + "_Episode", current.getComponent().getClassName());
        // The default of -1 makes a missing extra fail instead of passing as 0.
        assertEquals(0, current.getIntExtra("TRACK_INDEX", -1));

        services.clickMenuItem(list, R.id.stop);
        assertEquals(PlaybackState.Stopped, audio.getState());
        // A playback error of the service replaces the title line.
        app.sendBroadcast(new Intent(PKG + "broadcast.ERROR").putExtra(PKG + "extra.ERROR_MESSAGE", "Error accessing audio file"));
        // idle runs the main looper, so the receiver has handled the broadcast before the title
        // view is read.
        ScreenServices.idle();
        assertEquals("Error accessing audio file", text(list, R.id.track_title));
    }

    @Test
    public void downloadPlayFromTheCacheDeleteAndCancel() throws Exception {
        final SherlockListActivity list = openList();
        // The same index serves as a list row and as an index into the files array, and the test
        // relies on the two matching.
        final int row = firstOfType(number, "remote");
        final String url = array(number, "files")[row];
        services.selectTitled(list, row, "Download");
        // With background tasks run at once, the download has finished by the time selectTitled
        // returns.
        assertTrue(cache.isLoaded(url));
        assertEquals(CacheState.DOWNLOADED.getLabel(list), status(list, row));
        // Once downloaded, the row's menu offers Play and Delete in place of the download and
        // stream entries.
        assertEquals(Arrays.asList("Play", "Delete", "Share"), contextMenuTitles(list, row));

        services.selectTitled(list, row, "Play");
        assertEquals(url, audio.getCurrentUrl());
        assertTrue(audio.isPlayingFromCache());
        services.clickMenuItem(list, R.id.stop);
        // The local path is read before Delete so that the file's removal can be checked
        // afterwards.
        final File copy = new File(cache.getString(url));
        services.selectTitled(list, row, "Delete");
        assertFalse(cache.isLoaded(url));
        assertFalse(copy.exists());
        assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());

        // Download and play: the episode plays once it is in the cache.
        services.selectTitled(list, row + 1, "Download and play");
        // Download and play plays the row it was picked on, so the track index is row + 1.
        assertEquals(row + 1, audio.getTrackIndex());
        assertTrue(audio.isPlayingFromCache());

        // Cancel asks the downloader to stop.
        cache.putState(url, CacheState.DOWNLOADING);
        // pickTitled only picks the entry; its effect is checked through the request it queues,
        // which nextServiceRequest returns.
        pickTitled(list, row, "Cancel download");
        final Intent cancel = nextServiceRequest();
        assertEquals(PKG + "FileDownloader.action.CANCEL", cancel.getAction());
        // The cancel request names the episode by its URL under PKG + "extra.FROM_URI".
        assertEquals(url, cancel.getStringExtra(PKG + "extra.FROM_URI"));
    }

    /** Which entries a row offers: by the episode's cache state, its kept position, its kind. */
    @Test
    public void contextMenuOfARowFollowsItsCacheState() throws Exception {
        final SherlockListActivity list = openList();
        final int row = firstOfType(number, "remote");
        final String url = array(number, "files")[row];
        // An untouched remote row offers every download and play entry.
        assertEquals(Arrays.asList("Download and play", "Download", "Stream", "Share"), contextMenuTitles(list, row));
        // Each putState replaces the previous state, and each contextMenuTitles call reads the
        // menu again, so each list reflects only the current state.
        cache.putState(url, CacheState.STREAMING);
        assertEquals(Arrays.asList("Download", "Share"), contextMenuTitles(list, row));
        cache.putState(url, CacheState.QUEUED);
        assertEquals(Arrays.asList("Stream", "Share"), contextMenuTitles(list, row));
        cache.putState(url, CacheState.DOWNLOADING);
        assertEquals(Arrays.asList("Cancel download", "Share"), contextMenuTitles(list, row));
        cache.putState(url, CacheState.PLAYING);
        assertEquals(Arrays.asList("Share"), contextMenuTitles(list, row));
        // A position kept for the episode adds rewind, which clears it.
        cache.putState(url, CacheState.STOPPED);
        // A kept position of 5000 is stored with putInt under the episode's URL.
        cache.putInt(url, 5000);
        assertEquals(Arrays.asList("Download and play", "Download", "Stream", "Rewind", "Share"), contextMenuTitles(list, row));
        services.selectTitled(list, row, "Rewind");
        // Rewind sets the kept position back to 0.
        assertEquals(0, cache.getInt(url));
        // A bundled file is played, never downloaded.
        assertEquals(Arrays.asList("Play", "Share"), contextMenuTitles(list, firstOfType(number, "asset")));
    }

    @Test
    public void episodeScreenShowsItsEpisodePlaysSeeksDownloadsAndDeletes() throws Exception {
        final SherlockListActivity list = openList();
        final int row = firstOfType(number, "remote");
        final SherlockActivity episode = services.openEpisode(list, row);
        assertEquals("Podcast " + number, episode.getSupportActionBar().getTitle());
        assertEquals(array(number, "titles")[row], text(episode, R.id.title_text));
        // The track line is x_of_y filled with the 1-based row and the total number of rows; for
        // example, row 2 of six rows gives 3 and 6.
        assertEquals(app.getString(R.string.x_of_y, row + 1, expectedTitles(number).size()), text(episode, R.id.track_text));
        assertEquals(array(number, "descriptions")[row], text(episode, R.id.description_text));

        services.tap(episode, R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(array(number, "files")[row], audio.getCurrentUrl());
        // While playing, the play button is GONE and pause takes its place.
        assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

        // A drag on the seek bar seeks; the service's position broadcasts move bar and time.
        final SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        // The listener is called with fromUser true, as a drag would report it, asking for a seek
        // to 12000.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
        // Advancing one TICK_INTERVAL gives the service time to send a position broadcast after
        // the seek.
        ScreenServices.elapse(AudioService.TICK_INTERVAL);
        final int position = lastBroadcast("broadcast.POSITION_CHANGED").getIntExtra(PKG + "extra.SEEK_POSITION", 0);
        // The check is at least 12000 and not equal, because playback moves on past the seek point
        // during the tick.
        assertTrue(position >= 12000);
        assertEquals(position, seekBar.getProgress());
        // The time line shows the broadcast position through formatDurationMillis, the same value
        // the bar holds.
        assertEquals(FormatUtils.formatDurationMillis(position), text(episode, R.id.time_current));

        services.tap(episode, R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        // While paused the elapsed time blinks; playing again, it stays shown.
        final View time = episode.findViewById(R.id.time_current);
        // The blink phase at the moment of pausing is not fixed, so the current visibility is read
        // and one BLINK_INTERVAL_MS must turn it into the other of VISIBLE and INVISIBLE.
        final int shown = time.getVisibility();
        ScreenServices.elapse(ProgressSpinner.BLINK_INTERVAL_MS);
        assertEquals(shown == View.VISIBLE ? View.INVISIBLE : View.VISIBLE, time.getVisibility());
        services.tap(episode, R.id.play);
        // Once playing again, the time is VISIBLE one interval later whatever phase it was in.
        ScreenServices.elapse(ProgressSpinner.BLINK_INTERVAL_MS);
        assertEquals(View.VISIBLE, time.getVisibility());
        services.tap(episode, R.id.pause);

        services.clickMenuItem(episode, R.id.download);
        assertTrue(cache.isLoaded(array(number, "files")[row]));
        assertEquals(CacheState.DOWNLOADED.getLabel(episode), text(episode, R.id.status_text));
        // The path of the downloaded copy is read before Delete so that its removal can be checked
        // afterwards.
        final File copy = new File(cache.getString(array(number, "files")[row]));
        assertTrue(offersDelete(episode));
        services.clickMenuItem(episode, R.id.delete);
        assertFalse(copy.exists());
        assertFalse(offersDelete(episode));
        // After delete the status shows status_deleted rather than a CacheState label.
        assertEquals(app.getString(R.string.status_deleted), text(episode, R.id.status_text));
        services.clickMenuItem(episode, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void trackInfoDialogShowsTheEpisodesTagsAndTheLiveStreamStats() throws Exception {
        final SherlockListActivity list = openList();
        final int row = firstOfType(number, "remote");
        // The tags are registered on the shadow retriever for this episode's URL before the dialog
        // opens, so the dialog reads them when it is shown.
        final DataSource episode = DataSource.toDataSource(array(number, "files")[row]);
        ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The hosts");
        ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Podcast " + number);
        ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_YEAR, "2014");
        Dialog info = services.trackInfo(list, row);
        assertEquals(array(number, "titles")[row], text(info, R.id.title_text));
        assertEquals("The hosts", text(info, R.id.artist_text));
        assertEquals("Podcast " + number, text(info, R.id.album_text));
        assertEquals("2014", text(info, R.id.year_text));
        // An ordinary episode shows no stream statistics.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        if (firstOfType(number, "stream") != -1) {
            // The stream's row is found by its title in the expected rows, because rows expanded
            // from a playlist entry shift later rows away from their index in the arrays.
            final int stream = expectedTitles(number).indexOf(array(number, "titles")[firstOfType(number, "stream")]);
            info.dismiss();
            // Robolectric prepares a managed dialog only when it creates it.
            list.removeDialog(2);
            info = services.trackInfo(list, stream);
            // The dialog's lines are joined with the platform line separator: the stream title,
            // two separators, then "Podcast N live".
            final String nl = System.getProperty("line.separator");
            assertEquals(array(number, "titles")[firstOfType(number, "stream")] + nl + nl + "Podcast " + number + " live",
                    text(info, R.id.title_text));
            // The current listener count can vary, so only the text before and after it is
            // compared.
            assertTrue(text(info, R.id.shoutcast_text).startsWith("Status: online" + nl + "Current Listeners: "));
            assertTrue(text(info, R.id.shoutcast_text).endsWith(nl + "Max Listeners: 100" + nl + "Bitrate: 64"));
            assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        }
    }

    @Test
    public void shareAnEpisodeAndOpenThePreferences() throws Exception {
        final SherlockListActivity list = openList();
        final int row = firstOfType(number, "remote");
        services.selectTitled(list, row, "Share");
        final Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is listening_to, a space, the episode title, a space and its URL.
        assertEquals(app.getString(R.string.listening_to) + " " + array(number, "titles")[row] + " " + array(number, "files")[row],
                share.getStringExtra(Intent.EXTRA_TEXT));
        services.clickMenuItem(list, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }
}

/*
 * Runs the list and episode screens of podcasts 6523 and 6525 as a parameterized Robolectric test,
 * once per podcast number, with ScreenServices running the services the screens start. Each test
 * opens the list through ListScreenTestBase and acts through services.select, tap or
 * clickMenuItem. It then checks the audio and cache objects, the playlist taken straight from the
 * screen, and the intents the screen started. The files and titles arrays come from PodcastScreens
 * for each number and are indexed by row. AsyncTasks run on their normal executor here, so
 * finish() waits on a task when its result has to be in place.
 */
package com.mivorio.dev232445.app294309;

import static com.mivorio.dev232445.app294309.PodcastScreens.PKG;
import static com.mivorio.dev232445.app294309.PodcastScreens.array;
import static com.mivorio.dev232445.app294309.PodcastScreens.groups;
import static com.mivorio.dev232445.app294309.PodcastScreens.offersDelete;
import static com.mivorio.dev232445.app294309.PodcastScreens.pickHidden;
import static com.mivorio.dev232445.app294309.PodcastScreens.status;
import static com.mivorio.dev232445.app294309.PodcastScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The list and episode screens of podcasts 6523 and 6525, each job run from the screen over the
 * real services (ScreenServices), with the stand-in host on loopback. Row 1 is the first remote
 * episode.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Screens6523And6525Test extends ListScreenTestBase {

    /**
     * The name pattern puts the podcast number into each case's display name, e.g. Podcast6523.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "Podcast{0}")
    public static List<Object[]> screens() {
        // One single-element row per podcast; the runner passes that element to the constructor as
        // number.
        return Arrays.asList(new Object[] {6523}, new Object[] {6525});
    }

    private final String[] files;
    private final String[] titles;

    public Screens6523And6525Test(int number) {
        // Background tasks are not run at once here, unlike in the other screen test, so finish()
        // waits for them where needed.
        super(number, new ScreenServices());
        // Row-indexed data for this podcast: files[i] is the URL of row i and titles[i] its title.
        files = array(number, "files");
        titles = array(number, "titles");
    }

    /**
     * Waits up to 10 seconds for the AsyncTask's background work and then idles the main looper,
     * so that the task's result callback and anything posted meanwhile run before the assertions;
     * a timeout raises TimeoutException and fails the test.
     */
    private static void finish(Object task) throws Exception {
        try {
            ((AsyncTask<?, ?, ?>) task).get(10, TimeUnit.SECONDS);
        } catch (CancellationException cancelled) {
            // nothing to wait for
        }
        ScreenServices.idle();
    }

    /**
     * Only two screen classes are handled, so any number other than 6523 is treated as 6525.
     */
    private Playlist playlistOf(Activity list) {
        return number == 6523 ? ((Podcast6523) list).playlist : ((Podcast6525) list).playlist;
    }

    /** Job 1: the launcher screen shows its podcast's title and one row per shipped episode. */
    @Test
    public void listOpensWithItsTitleAndEpisodeRows() throws Exception {
        SherlockListActivity list = openList();

        // The action bar title is built from the podcast number, e.g. Podcast 6523.
        assertEquals("Podcast " + number, list.getSupportActionBar().getTitle());
        ListView view = list.getListView();
        // One adapter row per entry in files, so nothing is added or expanded when the list opens.
        assertEquals(files.length, view.getAdapter().getCount());
        for (int row = 0; row < files.length; row++) {
            // Each row is built with no convertView, so the check covers the binding of every
            // position from scratch.
            View rowView = view.getAdapter().getView(row, null, view);
            assertEquals(titles[row], ((TextView) rowView.findViewById(R.id.title)).getText().toString());
        }
        // Nothing of these podcasts expands, so there is no refresh item.
        MenuBuilder menu = new MenuBuilder(list);
        // Fills a MenuBuilder directly, so items can be looked up without showing the action bar.
        list.onCreateOptionsMenu(menu);
        assertNull(menu.findItem(R.id.refresh));
        assertNotNull(menu.findItem(R.id.repeat_mode_all));
    }

    /** Job 2: playback from the list and its buttons follows the service; menu repeat and current track. */
    @Test
    public void playbackFromTheListFollowsTheService() throws Exception {
        SherlockListActivity list = openList();
        // Group 14 of row 1's context menu; the assertions below show it starts playing files[1].
        services.select(list, 1, 14);
        assertTrue(audio.isPlaying());
        assertEquals(files[1], audio.getCurrentUrl());
        assertEquals(PlaybackState.Playing, playlistOf(list).getState());

        services.tap(list, R.id.pause);
        assertTrue(audio.isPaused());
        // next and prev step one row, from files[1] to files[2] and back.
        services.tap(list, R.id.next);
        assertEquals(files[2], audio.getCurrentUrl());
        services.tap(list, R.id.prev);
        assertEquals(files[1], audio.getCurrentUrl());
        services.tap(list, R.id.stop);
        // Being neither playing nor paused counts as stopped.
        assertFalse(audio.isPlaying() || audio.isPaused());

        // These clicks go through the shadow rather than services, so only the state held on the
        // screen's playlist is checked.
        shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, playlistOf(list).getRepeatMode());
        // The play order is fixed: the shuffle items change nothing.
        shadowOf(list).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(PlayOrder.SEQUENTIAL, playlistOf(list).getPlayOrder());

        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        Intent episode = shadowOf(list).getNextStartedActivity();
        assertEquals(PKG + "Podcast" + number + "_Episode", episode.getComponent().getClassName());
        // TRACK_INDEX is 1 because row 1 was the last played; the default of -1 would mean the
        // extra is missing.
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
    }

    /** Job 3: download from the context menu, the row shows it, it plays from the cache, delete. */
    @Test
    public void downloadedEpisodePlaysFromTheCacheUntilDeleted() throws Exception {
        SherlockListActivity list = openList();
        // Group 12 downloads row 1; run() hands the intent to the downloader, whose onHandleIntent
        // finishes before select returns, so the state is already DOWNLOADED.
        services.select(list, 1, 12);

        assertEquals(CacheState.DOWNLOADED, cache.getState(files[1]));
        assertTrue(new File(cache.getPath(files[1])).exists());
        // The row's status text is the DOWNLOADED label resolved through the list screen.
        assertEquals(CacheState.DOWNLOADED.getLabel(list), status(list, 1));

        // Group 15 on the downloaded row plays the cached copy.
        services.select(list, 1, 15);
        assertTrue(audio.isPlayingFromCache());

        // Groups 17 and then 19 follow; the checks after finish() show that the cached copy is
        // gone by then.
        services.select(list, 1, 17);
        services.select(list, 1, 19);
        // Waiting on this empty task waits for everything queued before it, and finish() also
        // idles the main looper, so the checks below see the removal complete.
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
        // The order of the groups is asserted as well, so any reordering of the menu fails too.
        assertEquals(Arrays.asList(11, 12, 14, 4), groups(list, 1));
        cache.putState(files[1], CacheState.QUEUED);
        assertEquals(Arrays.asList(14, 4), groups(list, 1));
        cache.putState(files[1], CacheState.DOWNLOADING);
        assertEquals(Arrays.asList(13, 4), groups(list, 1));
        cache.putState(files[1], CacheState.STREAMING);
        assertEquals(Arrays.asList(12, 4), groups(list, 1));
        // With the boolean for files[1] set to true, the row offers 15, 19 and 4.
        cache.putBoolean(files[1], true);
        assertEquals(Arrays.asList(15, 19, 4), groups(list, 1));
        // Row 0 offers only 15 and 4.
        assertEquals(Arrays.asList(15, 4), groups(list, 0));
        // Ringtone, notification and alarm entries are not offered, and ignored if selected.
        pickHidden(list, 1, 1);
        services.run();
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** Job 4: the episode screen shows the episode, plays it, follows its position and downloads it. */
    @Test
    public void episodeScreenShowsPlaysAndDownloadsTheEpisode() throws Exception {
        SherlockListActivity list = openList();
        // Opens row 1's episode through a row tap, so the screen gets the intent the list itself
        // built.
        SherlockActivity episode = services.openEpisode(list, 1);
        assertEquals(titles[1], text(episode, R.id.title_text));
        // x_of_y gets 2 for row 1, since the position shown counts from one.
        assertEquals(episode.getString(R.string.x_of_y, 2, files.length), text(episode, R.id.track_text));
        assertEquals(array(number, "descriptions")[1], text(episode, R.id.description_text));

        services.tap(episode, R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(files[1], audio.getCurrentUrl());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());
        // Advances the main looper 3000 ms; the seek bar and current time reflect at least 3
        // seconds, shown as 0:03.
        ScreenServices.elapse(3000);
        assertTrue(((SeekBar) episode.findViewById(R.id.seekbar)).getProgress() >= 3000);
        assertEquals("0:03", text(episode, R.id.time_current));

        services.tap(episode, R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());

        // The download goes through services, so the downloader has run before the state is
        // checked.
        services.clickMenuItem(episode, R.id.download);
        assertEquals(CacheState.DOWNLOADED, cache.getState(files[1]));
        assertEquals(CacheState.DOWNLOADED.getLabel(episode), text(episode, R.id.status_text));
        assertTrue(offersDelete(episode));
        services.clickMenuItem(episode, R.id.delete);
        // Deletion finishes off the main thread here, so waitFor polls until the file is no longer
        // loaded, for about five seconds at most.
        services.waitFor(() -> !cache.isLoaded(files[1]));
        assertFalse(offersDelete(episode));
        services.clickMenuItem(episode, R.id.stop);
        assertFalse(audio.isPlaying() || audio.isPaused());
        // preferences only starts an activity, so the shadow click is enough and the next started
        // activity is read.
        shadowOf(episode).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
    }

    /** Job 5: the track info dialog of an episode shows its tags; of the live stream, its stats. */
    @Test
    public void trackInfoDialogShowsTheEpisodeAndTheLiveStream() throws Exception {
        // Metadata is registered for files[1]'s data source before the list opens, so a metadata
        // retriever for that URL reports this artist and album.
        DataSource source = DataSource.toDataSource(files[1]);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The hosts");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Podcast " + number);
        SherlockListActivity list = openList();

        // Uses this class's own trackInfo, which waits on the screen's task, not
        // ScreenServices.trackInfo.
        Dialog dialog = trackInfo(list, 1);
        assertEquals(titles[1], ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("The hosts", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        // The stream stats line is hidden for an ordinary episode.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());

        // Only for 6525 is a live stream row checked, at row 3.
        if (number == 6525) {
            // A fresh screen: Robolectric prepares a managed dialog only when it creates it.
            dialog = trackInfo(openList(), 3);
            String stats = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
            // stats is passed as the failure message, so a mismatch prints the actual text.
            assertTrue(stats, stats.startsWith("Status: online"));
            assertTrue(stats, stats.contains("Bitrate: 64"));
        }
    }

    /**
     * Picks hidden entry 6, then waits on the screen's trackInfoTask field, read after the pick so
     * it holds whatever task the pick left there.
     */
    private Dialog trackInfo(SherlockListActivity list, int row) throws Exception {
        pickHidden(list, row, 6);
        finish(number == 6523 ? ((Podcast6523) list).trackInfoTask : ((Podcast6525) list).trackInfoTask);
        return ShadowDialog.getLatestDialog();
    }

    /** Job 6: share from the context menu, and preferences from the options menu. */
    @Test
    public void shareAndPreferences() throws Exception {
        SherlockListActivity list = openList();
        // Group 4 shares; the send text is the listening_to string, the title and the URL,
        // separated by single spaces.
        services.select(list, 1, 4);
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(list.getString(R.string.listening_to) + " " + titles[1] + " " + files[1],
                share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(list).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }
}

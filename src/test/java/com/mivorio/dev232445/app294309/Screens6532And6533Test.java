/*
 * Tests the list and episode screens of podcasts 6532 and 6533 with a ScreenServices rule and no
 * base class. Each test opens its own list through services.openList or startList, gets
 * AudioService or AudioCacheService with services.bound, and picks context entries by numeric
 * group id through select and pick. Episode URIs are built from host() plus a file name, so the
 * expectations rely on the host serving episode1.wav and episode2.wav under the podcast's path,
 * with row i showing episode i. Deletion and the track info dialog are awaited with
 * services.waitFor before they are checked.
 */
package com.mivorio.dev232445.app294309;

import static com.mivorio.dev232445.app294309.PodcastScreens.PKG;
import static com.mivorio.dev232445.app294309.PodcastScreens.array;
import static com.mivorio.dev232445.app294309.PodcastScreens.contextMenu;
import static com.mivorio.dev232445.app294309.PodcastScreens.expectedTitles;
import static com.mivorio.dev232445.app294309.PodcastScreens.groups;
import static com.mivorio.dev232445.app294309.PodcastScreens.managerBroadcasts;
import static com.mivorio.dev232445.app294309.PodcastScreens.offersDelete;
import static com.mivorio.dev232445.app294309.PodcastScreens.pick;
import static com.mivorio.dev232445.app294309.PodcastScreens.pickHidden;
import static com.mivorio.dev232445.app294309.PodcastScreens.row;
import static com.mivorio.dev232445.app294309.PodcastScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.SeekBar;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs of the list and episode screens of podcasts 6532 (with a list of further episodes on
 * the host) and 6533 (its arrays only), run from the screens over the real services
 * (ScreenServices) with the stand-in host on loopback.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Screens6532And6533Test {

    /**
     * The number,# format stops MessageFormat from grouping digits, so the runs are named
     * Podcast6532 and Podcast6533 rather than Podcast6,532.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "Podcast{0,number,#}")
    public static List<Object[]> screens() {
        // Each array holds the one constructor argument of a run.
        return Arrays.asList(new Object[] {6532}, new Object[] {6533});
    }

    /**
     * As a JUnit rule, the ScreenServices instance wraps each test, so every test starts from its
     * own set of services.
     */
    @Rule
    public final ScreenServices services = new ScreenServices();

    private final int podcast;
    /**
     * JUnit builds a new instance for every test, so this reads the application of the current
     * test's environment.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    public Screens6532And6533Test(final int podcast) {
        this.podcast = podcast;
    }

    private String host() {
        return "http://localhost:18765/podcast" + podcast + "/";
    }

    @Test
    public void listOpensWithItsEpisodesAndRefreshesThem() throws Exception {
        // startList returns the controller, so the test can later take the first screen through
        // pause, stop and destroy itself.
        final ActivityController<? extends SherlockListActivity> first = services.startList(podcast);
        final SherlockListActivity screen = first.get();
        assertEquals("Podcast " + podcast, screen.getSupportActionBar().getTitle());
        // The arrays' titles, a list of further episodes replaced by the two the host lists.
        final List<String> titles = expectedTitles(podcast);
        // The adapter count and then each row's title must match the expected titles one by one.
        assertEquals(titles.size(), screen.getListAdapter().getCount());
        for (int i = 0; i < titles.size(); i++) {
            assertEquals(titles.get(i), text(row(screen, i), R.id.title));
        }
        // Only 6532 is treated as expandable; for 6533 every manager count must stay 0 and the
        // menu has no refresh item.
        final boolean expandable = podcast == 6532;
        assertEquals(expandable ? 1 : 0, managerBroadcasts(podcast, "PLAYLIST_EXPANDED"));
        assertEquals(expandable ? 1 : 0, managerBroadcasts(podcast, "PLAYLIST_SAVED"));
        // The options menu is built by calling onCreateOptionsMenu on a fresh MenuBuilder, so the
        // refresh item's presence can be checked without showing the menu.
        final MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        assertEquals(expandable, menu.findItem(R.id.refresh) != null);

        // Opened again, the screen loads the saved playlist instead of expanding it again.
        first.pause().stop().destroy();
        // services.run finishes the work left by the first screen's teardown before the second
        // screen opens.
        services.run();
        final SherlockListActivity again = services.openList(podcast);
        assertEquals(expandable ? 1 : 0, managerBroadcasts(podcast, "PLAYLIST_LOADED"));
        // The expansion count is still 1: opening again loads the saved playlist without expanding
        // it.
        assertEquals(expandable ? 1 : 0, managerBroadcasts(podcast, "PLAYLIST_EXPANDED"));
        assertEquals(titles.size(), again.getListAdapter().getCount());
        if (expandable) {
            services.clickMenuItem(again, R.id.refresh);
            assertEquals(2, managerBroadcasts(podcast, "PLAYLIST_EXPANDED"));
            // After the refresh, row 4 still shows the fifth expected title.
            assertEquals(titles.get(4), text(row(again, 4), R.id.title));
        }
    }

    @Test
    public void listPlaysThroughTheServiceAndFollowsIt() throws Exception {
        final SherlockListActivity screen = services.openList(podcast);
        services.select(screen, 1, 14); // stream
        // The service is fetched after the select, once the screen has started playback through
        // it.
        final AudioService audio = services.bound(AudioService.class);
        assertEquals(PlaybackState.Playing, audio.getState());
        assertEquals(1, audio.getTrackIndex());
        assertTrue(audio.isStreaming());
        assertEquals(View.VISIBLE, row(screen, 1).findViewById(R.id.play_marker).getVisibility());
        // Only the playing row shows its marker; the others are INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, row(screen, 0).findViewById(R.id.play_marker).getVisibility());

        // Advancing the clock by 3000 lets the position grow, so after the pause it is at least
        // 3000.
        ScreenServices.elapse(3000);
        services.select(screen, 1, 16); // pause
        assertEquals(PlaybackState.Paused, audio.getState());
        assertTrue(audio.getPosition() >= 3000);
        services.select(screen, 1, 18); // rewind
        // Rewind, group 18, puts the position back to 0.
        assertEquals(0, audio.getPosition());
        services.tap(screen, R.id.next);
        // From track 1, next moves to 2 and prev moves back to 1.
        assertEquals(2, audio.getTrackIndex());
        services.tap(screen, R.id.prev);
        assertEquals(1, audio.getTrackIndex());
        services.select(screen, 1, 17); // stop
        assertEquals(PlaybackState.Stopped, audio.getState());
        // Play after stop starts playback again on the current track.
        services.tap(screen, R.id.play);
        assertEquals(PlaybackState.Playing, audio.getState());

        // These items are clicked through the activity shadow directly rather than through
        // services.clickMenuItem.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, audio.getPlaylist().getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        final Intent episode = shadowOf(screen).getNextStartedActivity();
        assertEquals(PKG + "Podcast" + podcast + "_Episode", episode.getComponent().getClassName());
        // The episode screen is asked for track 1, the row that was streamed.
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void downloadedEpisodePlaysFromTheCacheUntilDeleted() throws Exception {
        final SherlockListActivity screen = services.openList(podcast);
        final AudioCacheService cache = services.bound(AudioCacheService.class);
        // Row 2 plays episode2.wav, so this URI is the cache key of its download.
        final String uri = host() + "episode2.wav";
        services.select(screen, 2, 12); // download
        assertTrue(cache.isLoaded(uri));
        // A file of nonzero length shows that bytes were written, not just that the state changed.
        assertTrue(new File(cache.getPath(uri)).length() > 0);
        assertEquals("Downloaded", text(row(screen, 2), R.id.status));

        services.select(screen, 2, 15); // play
        final AudioService audio = services.bound(AudioService.class);
        assertEquals(PlaybackState.Playing, audio.getState());
        assertTrue(audio.isPlayingFromCache());
        services.select(screen, 2, 17); // stop
        services.select(screen, 2, 19); // delete
        // waitFor keeps polling until the cache no longer holds the URI.
        services.waitFor(() -> !cache.isLoaded(uri));
        assertFalse(new File(cache.getPath(uri)).exists());
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());

        services.select(screen, 1, 11); // download and play
        // Download and play, group 11 on row 1, plays that row from the cache.
        assertEquals(1, audio.getTrackIndex());
        assertTrue(audio.isPlayingFromCache());

        // A download under way can be cancelled: the request goes on to the downloader.
        cache.putState(uri, CacheState.DOWNLOADING);
        // pick only picks the entry; the cancel then shows up as the next service the application
        // started.
        pick(screen, 2, 13);
        final Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(PKG + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(uri, cancel.getStringExtra(PKG + "extra.FROM_URI"));
    }

    @Test
    public void episodeScreenShowsItsEpisodeAndPlaysIt() throws Exception {
        final SherlockListActivity list = services.openList(podcast);
        // The count is read from the adapter, so the "2 of N" line matches however many rows the
        // podcast has.
        final int episodes = list.getListAdapter().getCount();
        final SherlockActivity screen = services.openEpisode(list, 1);
        final View view = screen.getWindow().getDecorView();
        assertEquals(PKG + "Podcast" + podcast + "_Episode", screen.getClass().getName());
        assertEquals("Podcast " + podcast, screen.getSupportActionBar().getTitle());
        assertEquals("Episode 1 of podcast " + podcast, text(view, R.id.title_text));
        assertEquals(array(podcast, "descriptions")[1], text(view, R.id.description_text));
        // Row 1 is shown 1-based, as 2 of the row count.
        assertEquals("2 of " + episodes, text(view, R.id.track_text));

        services.tap(screen, R.id.play);
        final AudioService audio = services.bound(AudioService.class);
        assertEquals(PlaybackState.Playing, audio.getState());
        assertEquals(1, audio.getTrackIndex());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("Playing", text(view, R.id.status_text));

        // The seek bar and the time follow the service's position broadcasts, and move it.
        ScreenServices.elapse(2000);
        final SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.getProgress() >= 2000);
        // After 2000 the time line reads "0:02", minutes then seconds.
        assertEquals("0:02", text(view, R.id.time_current));
        // A drag to 20000 reported as fromUser; idle lets the seek reach the service before the
        // position is read.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 20000, true);
        ScreenServices.idle();
        assertTrue(audio.getPosition() >= 20000);

        services.tap(screen, R.id.pause);
        assertEquals(PlaybackState.Paused, audio.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        final View time = screen.findViewById(R.id.time_current);
        final int shown = time.getVisibility();
        ScreenServices.elapse(ProgressSpinner.BLINK_INTERVAL_MS); // the time blinks while paused
        // After one blink interval the paused time's visibility has changed.
        assertNotEquals(shown, time.getVisibility());

        services.clickMenuItem(screen, R.id.download);
        assertTrue(services.bound(AudioCacheService.class).isLoaded(host() + "episode1.wav"));
        assertEquals("Downloaded", text(view, R.id.status_text));
        assertTrue(offersDelete(screen));
        services.clickMenuItem(screen, R.id.delete);
        // The delete finishes in the background, so the check waits until the cache no longer
        // holds episode1.wav.
        services.waitFor(() -> !services.bound(AudioCacheService.class).isLoaded(host() + "episode1.wav"));
        assertFalse(offersDelete(screen));
        services.clickMenuItem(screen, R.id.stop);
        assertEquals(PlaybackState.Stopped, audio.getState());
        shadowOf(screen).clickMenuItem(R.id.preferences);
        assertEquals(PKG + "PodcastPreferences", shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void trackInfoDialogShowsAnEpisodesTags() throws Exception {
        // The tags are registered before the screen opens, so they are in place when the dialog
        // reads them.
        final DataSource source = DataSource.toDataSource(host() + "episode1.wav");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The hosts");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Season 1");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2014");
        final SherlockListActivity screen = services.openList(podcast);
        // The list's context menu leaves the track info entry out; its handler (group 6) gets the
        // row as the menu would give it.
        assertTrue(pickHidden(screen, 1, 6));
        // The wait ends only when the latest dialog exists and has an artist_text view, so the
        // checks read the track info dialog after its content is set.
        services.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.artist_text) != null);
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Episode 1 of podcast " + podcast, text(dialog, R.id.title_text));
        assertEquals("The hosts", text(dialog, R.id.artist_text));
        assertEquals("Season 1", text(dialog, R.id.album_text));
        assertEquals("2014", text(dialog, R.id.year_text));
        assertEquals(array(podcast, "descriptions")[1], text(dialog, R.id.description_text));
        // An ordinary episode hides the stream heading.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());
    }

    @Test
    public void shareAndPreferencesFromTheMenus() throws Exception {
        final SherlockListActivity screen = services.openList(podcast);
        // Group 4 on row 1 shares that row's episode.
        services.select(screen, 1, 4); // share
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is "Listening to", the episode title and its URI, each separated by a
        // space.
        assertEquals("Listening to Episode 1 of podcast " + podcast + " " + host() + "episode1.wav",
                share.getStringExtra(Intent.EXTRA_TEXT));
        // The options item (the first commit leaves it out of the menu) shares what plays.
        services.select(screen, 2, 14); // stream
        // The options share item shares the playing episode, row 2 after the stream, and not a row
        // that was picked.
        shadowOf(screen).clickMenuItem(R.id.share);
        share = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Episode 2 of podcast " + podcast + " " + host() + "episode2.wav",
                share.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(screen).clickMenuItem(R.id.preferences);
        // Preferences open PodcastPreferences, checked by its class name.
        assertEquals(PKG + "PodcastPreferences", shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Which entries a row's context menu offers, by the cache state of its episode: row i is
     * episode i (no page offset). The first commit offers no ringtone (groups 1-3) or track info
     * entry (6).
     */
    @Test
    public void contextMenuEntriesFollowTheCacheState() throws Exception {
        final SherlockListActivity screen = services.openList(podcast);
        final AudioCacheService cache = services.bound(AudioCacheService.class);
        final String uri = host() + "episode2.wav";
        // The menu's header is the title of the row's episode.
        assertEquals("Episode 2 of podcast " + podcast, contextMenu(screen, 2).getHeaderTitle().toString());
        // Row 0 holds the bundled asset, so only play (15) and share (4) are offered.
        assertEquals(Arrays.asList(15, 4), groups(screen, 0)); // the bundled asset: play, share
        // Row 2 in its first state offers download and play (11), download (12), stream (14) and
        // share (4).
        assertEquals(Arrays.asList(11, 12, 14, 4), groups(screen, 2));
        cache.putState(uri, CacheState.DOWNLOADING);
        assertEquals(Arrays.asList(13, 4), groups(screen, 2));
        cache.putState(uri, CacheState.QUEUED);
        assertEquals(Arrays.asList(14, 4), groups(screen, 2));
        cache.putState(uri, CacheState.STREAMING);
        assertEquals(Arrays.asList(12, 4), groups(screen, 2));
        cache.putState(uri, CacheState.CANCELLED);
        cache.putInt(uri, 5000); // a kept position can be rewound
        assertEquals(Arrays.asList(11, 12, 14, 18, 4), groups(screen, 2));
        // Row 2 really streams here, so the menu reflects a playing episode.
        services.select(screen, 2, 14); // while it plays: pause, stop, rewind
        // One second of playback keeps a position for the episode, so rewind stays on offer.
        ScreenServices.elapse(1000);
        cache.putState(uri, CacheState.STREAMING); // as the screen's cache refresh records it
        // While it streams the row offers download (12), pause (16), stop (17), rewind (18) and
        // share (4).
        assertEquals(Arrays.asList(12, 16, 17, 18, 4), groups(screen, 2));
    }
}

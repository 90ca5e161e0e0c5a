/*
 * Drives the Podcast6520 list screen and its episode screen through Robolectric, using a
 * ScreenServices rule that starts screens, hands out the bound AudioService and AudioCacheService,
 * and runs their pending work. Each test starts a new list screen. It then acts on rows through
 * numbered context-menu groups, either with services.select or with the PodcastScreens pick
 * helpers, or through taps and menu items. Finally it reads the services' state and the rows'
 * views. Counts of the playlist manager's PLAYLIST_* broadcasts, read with managerBroadcasts, tell
 * whether the list was expanded from the arrays, saved or loaded. Every remote episode URI is
 * built on HOST.
 */
package com.mivorio.dev232445.app294309;

import static com.mivorio.dev232445.app294309.PodcastScreens.PKG;
import static com.mivorio.dev232445.app294309.PodcastScreens.managerBroadcasts;
import static com.mivorio.dev232445.app294309.PodcastScreens.offersDelete;
import static com.mivorio.dev232445.app294309.PodcastScreens.pick;
import static com.mivorio.dev232445.app294309.PodcastScreens.pickHidden;
import static com.mivorio.dev232445.app294309.PodcastScreens.row;
import static com.mivorio.dev232445.app294309.PodcastScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The jobs of podcast 6520's screens, run as the program joins them: the list screen and the
 * episode screen over the real services (ScreenServices), with the stand-in host on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast6520Test {

    /**
     * Base of the remote episode URIs that the download, cancel and share checks compare against:
     * row N's remote file is HOST + "episodeN.wav".
     */
    static final String HOST = "http://localhost:18765/podcast6520/";

    /**
     * JUnit requires a rule field to be public. Every test reaches the screens and the bound
     * services only through this rule.
     */
    @Rule
    public final ScreenServices services = new ScreenServices();

    /**
     * Used with shadowOf(app) to read the services that the screens start, such as the
     * downloader's cancel request.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void listOpensWithItsEpisodesExpandedSavedLoadedAndRefreshed() throws Exception {
        // The controller is kept, not just the activity, so that this screen can be paused,
        // stopped and destroyed before the second start reads the saved playlist.
        final ActivityController<Podcast6520> first = services.start(Podcast6520.class);
        final Podcast6520 screen = first.get();
        assertEquals("Podcast 6520", screen.getSupportActionBar().getTitle());
        // The arrays' playlist entry is expanded into the host's two further episodes.
        final String[] titles = {"Welcome to podcast 6520", "Episode 1 of podcast 6520", "Episode 2 of podcast 6520",
                "Extra 1 of podcast 6520", "Extra 2 of podcast 6520"};
        // The count and order must match exactly, because the two extras follow the arrays' own
        // episodes. A change in the expansion would shift every row index that the other tests
        // use.
        assertEquals(titles.length, screen.getListAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(row(screen, i), R.id.title));
        }
        // The first open saves the expansion once, and the reload check below depends on that.
        assertEquals(1, managerBroadcasts(6520, "PLAYLIST_SAVED"));

        // Opened again, the screen loads the saved playlist instead of expanding the arrays.
        first.pause().stop().destroy();
        // The screen is started again only after the first one is destroyed, so this open finds
        // the saved playlist rather than one already in memory.
        final Podcast6520 again = services.start(Podcast6520.class).get();
        assertEquals(1, managerBroadcasts(6520, "PLAYLIST_LOADED"));
        // The count stays at 1, so reopening loaded the saved list without expanding again.
        assertEquals(1, managerBroadcasts(6520, "PLAYLIST_EXPANDED"));
        assertEquals(titles.length, again.getListAdapter().getCount());

        // Refresh forces a new expansion even though a saved playlist exists: PLAYLIST_EXPANDED
        // goes from 1 to 2, and the last row is still Extra 2.
        services.clickMenuItem(again, R.id.refresh);
        assertEquals(2, managerBroadcasts(6520, "PLAYLIST_EXPANDED"));
        assertEquals(titles[4], text(row(again, 4), R.id.title));
    }

    @Test
    public void listPlaysThroughTheServiceAndFollowsIt() throws Exception {
        final Podcast6520 screen = services.start(Podcast6520.class).get();
        services.select(screen, 1, 14); // stream
        final AudioService audio = services.bound(AudioService.class);
        assertEquals(PlaybackState.Playing, audio.getState());
        assertEquals(1, audio.getTrackIndex());
        assertTrue(audio.isStreaming());
        // The marker follows the service's track index. Rows that are not playing are INVISIBLE
        // rather than GONE, so the row layout keeps its width.
        assertEquals(View.VISIBLE, row(screen, 1).findViewById(R.id.play_marker).getVisibility());
        assertEquals(View.INVISIBLE, row(screen, 0).findViewById(R.id.play_marker).getVisibility());

        // Advances the clock by 3000 ms, so the paused position has to be at least 3000.
        ScreenServices.elapse(3000);
        services.select(screen, 1, 16); // pause
        assertEquals(PlaybackState.Paused, audio.getState());
        assertTrue(audio.getPosition() >= 3000);
        services.select(screen, 1, 18); // rewind
        // Rewind resets the position to 0 even while the service is paused.
        assertEquals(0, audio.getPosition());

        // The bottom buttons move the service's track index from 1 to 2 and back to 1.
        services.tap(screen, R.id.next);
        assertEquals(2, audio.getTrackIndex());
        services.tap(screen, R.id.prev);
        assertEquals(1, audio.getTrackIndex());
        services.select(screen, 1, 17); // stop
        assertEquals(PlaybackState.Stopped, audio.getState());

        services.tap(screen, R.id.play);
        assertEquals(PlaybackState.Playing, audio.getState());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, audio.getPlaylist().getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // "Go to current track" opens the episode screen with TRACK_INDEX set to the service's
        // current index, which is 1 here.
        final Intent episode = shadowOf(screen).getNextStartedActivity();
        assertEquals(PKG + "Podcast6520_Episode", episode.getComponent().getClassName());
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void downloadedEpisodePlaysFromTheCacheUntilDeleted() throws Exception {
        final Podcast6520 screen = services.start(Podcast6520.class).get();
        final AudioCacheService cache = services.bound(AudioCacheService.class);
        final String uri = HOST + "episode2.wav";
        // Group 12 downloads row 2. The cache then reports the URI as loaded, and its file on disk
        // has content.
        services.select(screen, 2, 12); // download
        assertTrue(cache.isLoaded(uri));
        assertTrue(new File(cache.getPath(uri)).length() > 0);
        assertEquals("Downloaded", text(row(screen, 2), R.id.status));

        // Once the row is downloaded, play (group 15) uses the cached copy instead of streaming.
        services.select(screen, 2, 15); // play
        final AudioService audio = services.bound(AudioService.class);
        assertEquals(PlaybackState.Playing, audio.getState());
        assertTrue(audio.isPlayingFromCache());
        services.select(screen, 2, 17); // stop

        pick(screen, 2, 19); // delete
        // The deletion completes in the background, so the test polls until the cache drops the
        // URI before it checks the file and the toast.
        services.waitFor(() -> !cache.isLoaded(uri));
        assertFalse(new File(cache.getPath(uri)).exists());
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());

        // Group 11 on row 3 downloads the episode and then plays it, so the service ends on track
        // 3, playing from the cache.
        services.select(screen, 3, 11); // download and play
        assertEquals(3, audio.getTrackIndex());
        assertTrue(audio.isPlayingFromCache());

        // A download under way can be cancelled: the request goes on to the downloader.
        cache.putState(HOST + "episode1.wav", CacheState.DOWNLOADING);
        pick(screen, 1, 13);
        // The screen does not cancel the download itself: it starts the downloader with the CANCEL
        // action and puts the URI in the FROM_URI extra.
        final Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(PKG + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(HOST + "episode1.wav", cancel.getStringExtra(PKG + "extra.FROM_URI"));
    }

    @Test
    public void episodeScreenShowsItsEpisodeAndPlaysIt() throws Exception {
        final Podcast6520 list = services.start(Podcast6520.class).get();
        final Podcast6520_Episode screen = (Podcast6520_Episode) services.openEpisode(list, 1);
        assertEquals("Episode 1 of podcast 6520", text(screen, R.id.title_text));
        assertEquals("The first episode of podcast 6520.", text(screen, R.id.description_text));
        // The position is shown one-based out of the list's five rows: row 1 gives "2 of 5".
        assertEquals("2 of 5", text(screen, R.id.track_text));

        services.tap(screen, R.id.play);
        final AudioService audio = services.bound(AudioService.class);
        assertEquals(PlaybackState.Playing, audio.getState());
        assertEquals(1, audio.getTrackIndex());
        // While playing, the pause button replaces the play button; play is GONE, not just
        // invisible.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        // The seek bar and the time follow the service's position broadcasts, and move it.
        ScreenServices.elapse(2000);
        final SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.getProgress() >= 2000);
        // 2000 ms of elapsed playback shows as minutes and seconds: "0:02".
        assertEquals("0:02", text(screen, R.id.time_current));
        // Passing fromUser as true acts like a user dragging the bar to 20000 ms. The screen
        // passes this on to the service, and the position moves once the looper is idle.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 20000, true);
        ScreenServices.idle();
        assertTrue(audio.getPosition() >= 20000);

        services.tap(screen, R.id.pause);
        assertEquals(PlaybackState.Paused, audio.getState());

        services.clickMenuItem(screen, R.id.download);
        assertTrue(services.bound(AudioCacheService.class).isLoaded(HOST + "episode1.wav"));
        assertEquals("Downloaded", text(screen, R.id.status_text));
        // Delete is offered only while a downloaded copy exists; it is checked again after the
        // deletion below.
        assertTrue(offersDelete(screen));
        services.clickMenuItem(screen, R.id.delete);
        services.waitFor(() -> !services.bound(AudioCacheService.class).isLoaded(HOST + "episode1.wav"));
        assertFalse(offersDelete(screen));
        services.clickMenuItem(screen, R.id.stop);
        assertEquals(PlaybackState.Stopped, audio.getState());
    }

    @Test
    public void trackInfoDialogShowsAnEpisodesTagsAndALiveStreamsStats() throws Exception {
        final Podcast6520 screen = services.start(Podcast6520.class).get();
        // The list's context menu has no track info entry (its menu leaves it out); its handler,
        // group 6, is reached with the row's item as the menu would give it.
        pickHidden(screen, 0, 6);
        // The dialog's content is gathered in the background, so the test waits for the screen's
        // flag instead of checking it straight away.
        services.waitFor(() -> screen.showingTrackInfo);
        assertEquals("Welcome to podcast 6520", screen.trackInfoTitle);
        assertEquals("A short bundled greeting of podcast 6520.", screen.trackInfoDescription);

        // Podcast 6520 has no live stream: a playlist of one stands in for its arrays' entries.
        screen.showingTrackInfo = false;
        // The screen's playlist field is replaced with a one-track list whose single entry has
        // type "stream" and points at the loopback stream. Row 0 then resolves to that stream.
        screen.playlist = new PlaylistBuilder(screen).setName("live").setItemClass(PKG + "Podcast6520_Episode")
                .addTracks(new String[] {"http://localhost:18765/stream/podcast6520"}, new String[] {"Live"},
                        new String[] {"On air"}, new String[] {"stream"}).build();
        pickHidden(screen, 0, 6);
        services.waitFor(() -> screen.showingTrackInfo);
        assertTrue(screen.trackInfoTitle.endsWith("Podcast 6520 live"));
        // For a stream, the dialog adds the stream's status lines, read from the server, to its
        // shoutcast text.
        assertTrue(screen.trackInfoShoutcast.startsWith("Status: online"));
        assertTrue(screen.trackInfoShoutcast.endsWith("Bitrate: 64"));
    }

    @Test
    public void shareAndPreferencesFromTheMenus() throws Exception {
        final Podcast6520 screen = services.start(Podcast6520.class).get();
        // Group 4 shares row 1. The shared text is "Listening to", then the title, then the
        // episode's URI.
        pick(screen, 1, 4); // share
        final Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Episode 1 of podcast 6520 " + HOST + "episode1.wav",
                share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(screen).clickMenuItem(R.id.preferences);
        assertEquals(PKG + "PodcastPreferences", shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Opening the preferences leaves the list screen's adapter in place.
        assertNotNull(screen.getListAdapter());
    }
}

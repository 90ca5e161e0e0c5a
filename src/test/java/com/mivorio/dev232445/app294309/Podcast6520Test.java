package com.mivorio.dev232445.app294309;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The jobs of podcast 6520's screens, run as the program joins them: the list screen and the
 * episode screen over the real services (ScreenServices), with the stand-in host on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast6520Test {

    static final String PKG = "com.mivorio.dev232445.app294309.";
    static final String HOST = "http://localhost:18765/podcast6520/";

    private final Application app = RuntimeEnvironment.getApplication();
    private ScreenServices services;

    @Before
    public void setUp() throws Exception {
        PodcastHost.start(PodcastHost.DEFAULT_PORT);
        services = new ScreenServices();
    }

    @After
    public void tearDown() {
        services.close();
        PodcastHost.stop();
    }

    static ActivityController<Podcast6520> openList(final ScreenServices services) throws Exception {
        final ActivityController<Podcast6520> controller = Robolectric.buildActivity(Podcast6520.class).setup();
        services.run();
        return controller;
    }

    static View row(final Podcast6520 screen, final int row) {
        final ListView list = screen.getListView();
        return list.getAdapter().getView(row, null, list);
    }

    static String text(final View view, final int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The context menu of a row, as a long press on it builds it. */
    static ContextMenu contextMenu(final Podcast6520 screen, final int row) {
        final ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateContextMenu(menu, screen.getListView(),
                new AdapterView.AdapterContextMenuInfo(row(screen, row), row, row));
        return menu;
    }

    /** The group ids of the menu's entries (the action each stands for), in order. */
    static String groups(final ContextMenu menu) {
        final StringBuilder text = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            text.append(text.length() > 0 ? " " : "").append(menu.getItem(i).getGroupId());
        }
        return text.toString();
    }

    /** Chooses the entry of this group in the row's context menu. */
    static void choose(final Podcast6520 screen, final int row, final int group) {
        final ContextMenu menu = contextMenu(screen, row);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no entry " + group + " in " + groups(menu));
    }

    private List<String> broadcasts(final String action) {
        final List<String> found = new ArrayList<String>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().endsWith(action)) {
                found.add(intent.getAction());
            }
        }
        return found;
    }

    private void waitFor(final java.util.function.BooleanSupplier done) throws Exception {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            services.run();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void listOpensWithItsEpisodesExpandedSavedLoadedAndRefreshed() throws Exception {
        final ActivityController<Podcast6520> first = openList(services);
        final Podcast6520 screen = first.get();
        assertEquals("Podcast 6520", screen.getSupportActionBar().getTitle());
        // The arrays' playlist entry is expanded into the host's two further episodes.
        final String[] titles = {"Welcome to podcast 6520", "Episode 1 of podcast 6520", "Episode 2 of podcast 6520",
                "Extra 1 of podcast 6520", "Extra 2 of podcast 6520"};
        assertEquals(titles.length, screen.getListAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(row(screen, i), R.id.title));
        }
        assertEquals(1, broadcasts("PLAYLIST_SAVED").size());

        // Opened again, the screen loads the saved playlist instead of expanding the arrays.
        first.pause().stop().destroy();
        final Podcast6520 again = openList(services).get();
        assertEquals(1, broadcasts("PLAYLIST_LOADED").size());
        assertEquals(1, broadcasts("PLAYLIST_EXPANDED").size());
        assertEquals(titles.length, again.getListAdapter().getCount());

        shadowOf(again).clickMenuItem(R.id.refresh);
        services.run();
        assertEquals(2, broadcasts("PLAYLIST_EXPANDED").size());
        assertEquals(titles[4], text(row(again, 4), R.id.title));
    }

    @Test
    public void listPlaysThroughTheServiceAndFollowsIt() throws Exception {
        final Podcast6520 screen = openList(services).get();
        choose(screen, 1, 14); // stream
        services.run();
        final AudioService audio = services.bound(AudioService.class);
        assertEquals(PlaybackState.Playing, audio.getState());
        assertEquals(1, audio.getTrackIndex());
        assertTrue(audio.isStreaming());
        assertEquals(View.VISIBLE, row(screen, 1).findViewById(R.id.play_marker).getVisibility());
        assertEquals(View.INVISIBLE, row(screen, 0).findViewById(R.id.play_marker).getVisibility());

        ScreenServices.elapse(3000);
        choose(screen, 1, 16); // pause
        services.run();
        assertEquals(PlaybackState.Paused, audio.getState());
        assertTrue(audio.getPosition() >= 3000);
        choose(screen, 1, 18); // rewind
        services.run();
        assertEquals(0, audio.getPosition());

        click(screen, R.id.next);
        assertEquals(2, audio.getTrackIndex());
        click(screen, R.id.prev);
        assertEquals(1, audio.getTrackIndex());
        choose(screen, 1, 17); // stop
        services.run();
        assertEquals(PlaybackState.Stopped, audio.getState());

        click(screen, R.id.play);
        assertEquals(PlaybackState.Playing, audio.getState());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, audio.getPlaylist().getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        final Intent episode = shadowOf(screen).getNextStartedActivity();
        assertEquals(PKG + "Podcast6520_Episode", episode.getComponent().getClassName());
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
    }

    private void click(final Podcast6520 screen, final int id) throws Exception {
        final View button = new View(screen);
        button.setId(id);
        screen.onClick(button);
        services.run();
    }

    @Test
    public void downloadedEpisodePlaysFromTheCacheUntilDeleted() throws Exception {
        final Podcast6520 screen = openList(services).get();
        final AudioCacheService cache = services.bound(AudioCacheService.class);
        final String uri = HOST + "episode2.wav";
        choose(screen, 2, 12); // download
        services.run();
        assertTrue(cache.isLoaded(uri));
        assertTrue(new File(cache.getPath(uri)).length() > 0);
        assertEquals("Downloaded", text(row(screen, 2), R.id.status));

        choose(screen, 2, 15); // play
        services.run();
        final AudioService audio = services.bound(AudioService.class);
        assertEquals(PlaybackState.Playing, audio.getState());
        assertTrue(audio.isPlayingFromCache());
        choose(screen, 2, 17); // stop
        services.run();

        choose(screen, 2, 19); // delete
        waitFor(() -> !cache.isLoaded(uri));
        assertFalse(new File(cache.getPath(uri)).exists());
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());

        choose(screen, 3, 11); // download and play
        services.run();
        assertEquals(3, audio.getTrackIndex());
        assertTrue(audio.isPlayingFromCache());

        // A download under way can be cancelled: the request goes on to the downloader.
        cache.putState(HOST + "episode1.wav", CacheState.DOWNLOADING);
        choose(screen, 1, 13);
        final Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(PKG + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(HOST + "episode1.wav", cancel.getStringExtra(PKG + "extra.FROM_URI"));
    }

    @Test
    public void episodeScreenShowsItsEpisodeAndPlaysIt() throws Exception {
        final Podcast6520 list = openList(services).get();
        list.getListView().performItemClick(row(list, 1), 1, 1);
        final Intent open = shadowOf(list).getNextStartedActivity();
        final Podcast6520_Episode screen = Robolectric.buildActivity(Podcast6520_Episode.class, open).setup().get();
        services.run();
        assertEquals("Episode 1 of podcast 6520", text(screen.getWindow().getDecorView(), R.id.title_text));
        assertEquals("The first episode of podcast 6520.", text(screen.getWindow().getDecorView(), R.id.description_text));
        assertEquals("2 of 5", text(screen.getWindow().getDecorView(), R.id.track_text));

        screen.findViewById(R.id.play).performClick();
        services.run();
        final AudioService audio = services.bound(AudioService.class);
        assertEquals(PlaybackState.Playing, audio.getState());
        assertEquals(1, audio.getTrackIndex());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        // The seek bar and the time follow the service's position broadcasts, and move it.
        ScreenServices.elapse(2000);
        final SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.getProgress() >= 2000);
        assertEquals("0:02", text(screen.getWindow().getDecorView(), R.id.time_current));
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 20000, true);
        ScreenServices.idle();
        assertTrue(audio.getPosition() >= 20000);

        screen.findViewById(R.id.pause).performClick();
        services.run();
        assertEquals(PlaybackState.Paused, audio.getState());

        shadowOf(screen).clickMenuItem(R.id.download);
        services.run();
        assertTrue(services.bound(AudioCacheService.class).isLoaded(HOST + "episode1.wav"));
        assertEquals("Downloaded", text(screen.getWindow().getDecorView(), R.id.status_text));
        shadowOf(screen).clickMenuItem(R.id.stop);
        services.run();
        assertEquals(PlaybackState.Stopped, audio.getState());
    }

    @Test
    public void trackInfoDialogShowsAnEpisodesTagsAndALiveStreamsStats() throws Exception {
        final Podcast6520 screen = openList(services).get();
        // The list's context menu has no track info entry (its menu leaves it out); its handler,
        // group 6, is reached with the row's item as the menu would give it.
        trackInfo(screen, 0);
        waitFor(() -> screen.showingTrackInfo);
        assertEquals("Welcome to podcast 6520", screen.trackInfoTitle);
        assertEquals("A short bundled greeting of podcast 6520.", screen.trackInfoDescription);

        // Podcast 6520 has no live stream: a playlist of one stands in for its arrays' entries.
        screen.showingTrackInfo = false;
        screen.playlist = new PlaylistBuilder(screen).setName("live").setItemClass(PKG + "Podcast6520_Episode")
                .addTracks(new String[] {"http://localhost:18765/stream/podcast6520"}, new String[] {"Live"},
                        new String[] {"On air"}, new String[] {"stream"}).build();
        trackInfo(screen, 0);
        waitFor(() -> screen.showingTrackInfo);
        assertTrue(screen.trackInfoTitle.endsWith("Podcast 6520 live"));
        assertTrue(screen.trackInfoShoutcast.startsWith("Status: online"));
        assertTrue(screen.trackInfoShoutcast.endsWith("Bitrate: 64"));
    }

    private static void trackInfo(final Podcast6520 screen, final int row) {
        final ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        final MenuItem item = menu.add(6, row, 0, R.string.track_info_dialog_title);
        screen.onContextItemSelected(item);
    }

    @Test
    public void shareAndPreferencesFromTheMenus() throws Exception {
        final Podcast6520 screen = openList(services).get();
        choose(screen, 1, 4); // share
        final Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Episode 1 of podcast 6520 " + HOST + "episode1.wav",
                share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(screen).clickMenuItem(R.id.preferences);
        assertEquals(PKG + "PodcastPreferences", shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertNotNull(screen.getListAdapter());
    }
}

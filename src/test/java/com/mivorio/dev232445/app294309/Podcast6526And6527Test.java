package com.mivorio.dev232445.app294309;

import static com.mivorio.dev232445.app294309.PodcastScreens.PKG;
import static com.mivorio.dev232445.app294309.PodcastScreens.array;
import static com.mivorio.dev232445.app294309.PodcastScreens.contextMenu;
import static com.mivorio.dev232445.app294309.PodcastScreens.episodeContextMenu;
import static com.mivorio.dev232445.app294309.PodcastScreens.groups;
import static com.mivorio.dev232445.app294309.PodcastScreens.managerBroadcasts;
import static com.mivorio.dev232445.app294309.PodcastScreens.offersDelete;
import static com.mivorio.dev232445.app294309.PodcastScreens.optionsMenu;
import static com.mivorio.dev232445.app294309.PodcastScreens.pick;
import static com.mivorio.dev232445.app294309.PodcastScreens.pickHidden;
import static com.mivorio.dev232445.app294309.PodcastScreens.row;
import static com.mivorio.dev232445.app294309.PodcastScreens.status;
import static com.mivorio.dev232445.app294309.PodcastScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockListActivity;
import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The jobs of the screens of podcasts 6526 and 6527, each test over both: the list screen and
 * the episode screen as the program joins them, over the real services, with the stand-in host
 * on loopback.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Podcast6526And6527Test {

    @ParameterizedRobolectricTestRunner.Parameters(name = "Podcast{0}")
    public static Collection<Object[]> podcasts() {
        return Arrays.asList(new Object[][] { { "6526" }, { "6527" } });
    }

    /** The screens' background tasks (cache sync, file deletion, track info) run when started. */
    @Rule
    public final ScreenServices services = new ScreenServices().runningBackgroundTasksAtOnce();

    private final int number;
    private final Application app = RuntimeEnvironment.getApplication();

    public Podcast6526And6527Test(final String number) {
        this.number = Integer.parseInt(number);
    }

    /** Job 1: title and rows; an expandable list is expanded through the manager, saved, loaded again and refreshed. */
    @Test
    public void listOpensWithTitleAndRows() throws Exception {
        final boolean expandable = Playlist.isExpandable(app, res("types"), res("files"));
        ActivityController<? extends SherlockListActivity> list = services.startList(number);
        SherlockListActivity screen = list.get();
        assertEquals("Podcast " + number, screen.getSupportActionBar().getTitle());
        final String[] titles = array(number, "titles");
        // the feed entry of an expandable list stands for the two episodes of its M3U list
        final int rows = expandable ? titles.length + 1 : titles.length;
        assertEquals(rows, screen.getListAdapter().getCount());
        assertEquals(titles[1], text(row(screen, 1), R.id.title));
        assertEquals(expandable, screen.getFileStreamPath("Podcast" + number + "_playlist.json").exists());
        assertEquals(expandable, optionsMenu(screen).findItem(R.id.refresh) != null);
        if (expandable) {
            assertEquals("Extra 2 of podcast " + number, text(row(screen, rows - 1), R.id.title));
            // refresh expands again: the action shows progress until the manager answers
            assertEquals(1, managerBroadcasts(number, "PLAYLIST_EXPANDED"));
            services.clickMenuItem(screen, R.id.refresh);
            assertEquals(2, managerBroadcasts(number, "PLAYLIST_EXPANDED"));
            assertEquals(rows, screen.getListAdapter().getCount());
            list.pause().stop().destroy();
            services.run();
            // the saved list comes back without the host
            PodcastHost.stop();
            screen = services.openList(number);
            assertEquals(rows, screen.getListAdapter().getCount());
            assertEquals("Extra 1 of podcast " + number, text(row(screen, rows - 2), R.id.title));
        }
    }

    /**
     * Job 2: a row plays through AudioService from the context menu; pause, stop and rewind act on
     * the playing row; next and previous; an error broadcast shows in the status line; repeat
     * and shuffle items; "go to current track" opens the episode screen.
     */
    @Test
    public void rowPlaysAndControlsFollowTheService() throws Exception {
        final SherlockListActivity screen = services.openList(number);
        final AudioService audio = services.bound(AudioService.class);
        // nothing plays yet: no current track to go to
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track_available), ShadowToast.getTextOfLatestToast());

        services.select(screen, 0, MENU_PLAY);
        assertTrue(audio.isPlaying());
        assertEquals(0, audio.getTrackIndex());
        assertEquals(View.VISIBLE, row(screen, 0).findViewById(R.id.play_marker).getVisibility());
        assertEquals(View.INVISIBLE, row(screen, 1).findViewById(R.id.play_marker).getVisibility());
        ScreenServices.elapse(2000);
        assertTrue(audio.getPosition() > 0);
        // the playing row offers pause, stop and rewind
        final List<Integer> playing = groups(contextMenu(screen, 0));
        assertTrue(playing.containsAll(Arrays.asList(MENU_PAUSE, MENU_STOP, MENU_REWIND)));
        assertFalse(playing.contains(MENU_PLAY));
        services.select(screen, 0, MENU_REWIND);
        assertEquals(0, audio.getPosition());
        services.select(screen, 0, MENU_PAUSE);
        assertTrue(audio.isPaused());
        services.select(screen, 0, MENU_PLAY);
        assertTrue(audio.isPlaying());

        // next and previous go to the service while it plays this list
        services.tap(screen, R.id.next);
        assertEquals(1, audio.getTrackIndex());
        services.tap(screen, R.id.prev);
        assertEquals(0, audio.getTrackIndex());

        // the service's error shows in the status line
        final Intent error = new Intent(PKG + "broadcast.ERROR");
        error.putExtra(PKG + "extra.ERROR_MESSAGE", "Unable to play");
        app.sendBroadcast(error);
        ScreenServices.idle();
        assertEquals("Unable to play", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        // repeat is kept in the playlist and in the preferences; shuffle leaves the order
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(RepeatMode.ONE_TRACK, audio.getPlaylist().getRepeatMode());
        assertEquals("ONE_TRACK", app.getSharedPreferences(PKG + "SoundBoardActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", null));
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(PlayOrder.SEQUENTIAL, audio.getPlayOrder());

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        final Intent episode = shadowOf(screen).getNextStartedActivity();
        assertEquals(PKG + "Podcast" + number + "_Episode", episode.getComponent().getClassName());
        assertEquals(0, episode.getIntExtra("TRACK_INDEX", -1));

        services.clickMenuItem(screen, R.id.stop);
        assertFalse(audio.isActive());
    }

    /**
     * Job 3: download, download and play, cancel and delete from a row's context menu; the rows
     * show the cache state; a downloaded episode plays from the cache.
     */
    @Test
    public void rowsDownloadPlayFromCacheAndDelete() throws Exception {
        final SherlockListActivity screen = services.openList(number);
        final AudioCacheService cache = services.bound(AudioCacheService.class);
        final AudioService audio = services.bound(AudioService.class);
        final String first = item(screen, 1).getUri();
        final String second = item(screen, 2).getUri();

        assertEquals(Arrays.asList(MENU_DOWNLOAD_AND_PLAY, MENU_DOWNLOAD, MENU_STREAM, MENU_SHARE),
                groups(contextMenu(screen, 1)));
        services.select(screen, 1, MENU_DOWNLOAD);
        assertTrue(cache.isLoaded(first));
        assertTrue(new File(cache.getString(first)).length() > 0);
        assertEquals(CacheState.DOWNLOADED.getLabel(app), status(screen, 1));
        assertFalse(audio.isActive());
        // a downloaded row is played, from its downloaded copy
        assertEquals(Arrays.asList(MENU_PLAY, MENU_DELETE, MENU_SHARE), groups(contextMenu(screen, 1)));
        services.select(screen, 1, MENU_PLAY);
        assertTrue(audio.isPlaying());
        assertEquals(1, audio.getTrackIndex());
        assertTrue(audio.isPlayingFromCache());

        // a download in progress can be cancelled
        cache.putState(second, CacheState.DOWNLOADING);
        assertTrue(groups(contextMenu(screen, 2)).contains(MENU_CANCEL_DOWNLOAD));
        pick(screen, 2, MENU_CANCEL_DOWNLOAD);
        final Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(PKG + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(second, cancel.getStringExtra(PKG + "extra.FROM_URI"));
        services.run();

        // download and play: the list plays the row once the cache has it
        cache.putState(second, CacheState.CANCELLED);
        services.select(screen, 2, MENU_DOWNLOAD_AND_PLAY);
        assertTrue(cache.isLoaded(second));
        assertEquals(2, audio.getTrackIndex());
        assertTrue(audio.isPlaying());
        assertTrue(audio.isPlayingFromCache());

        // deleting removes the downloaded copy and says so
        final File copy = new File(cache.getString(first));
        services.select(screen, 1, MENU_DELETE);
        assertFalse(copy.exists());
        assertFalse(cache.isLoaded(first));
        assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
        assertTrue(groups(contextMenu(screen, 1)).contains(MENU_DOWNLOAD));
    }

    /**
     * Job 4: a row opens the episode screen with its details; its buttons play and pause through
     * AudioService, the seek bar and the time follow the service; its options menu rewinds,
     * downloads, stops and opens the preferences, its context menu deletes and downloads and plays.
     */
    @Test
    public void episodeScreenShowsTheRowAndDoesItsActions() throws Exception {
        final SherlockListActivity screen = services.openList(number);
        final AudioService audio = services.bound(AudioService.class);
        final AudioCacheService cache = services.bound(AudioCacheService.class);
        final int rows = screen.getListAdapter().getCount();
        final String uri = item(screen, 1).getUri();
        final SherlockActivity episode = services.openEpisode(screen, 1);
        assertEquals(array(number, "titles")[1], text(episode, R.id.title_text));
        assertEquals("2 of " + rows, text(episode, R.id.track_text));
        assertEquals(array(number, "descriptions")[1], text(episode, R.id.description_text));
        final View play = episode.findViewById(R.id.play);
        final View pause = episode.findViewById(R.id.pause);

        play.performClick();
        services.run();
        assertTrue(audio.isPlaying());
        assertEquals(1, audio.getTrackIndex());
        assertFalse(audio.isPlayingFromCache());
        assertEquals(View.GONE, play.getVisibility());
        assertEquals(View.VISIBLE, pause.getVisibility());
        ScreenServices.elapse(3000);
        final SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        assertTrue(seekBar.getProgress() >= 2000);
        assertEquals(FormatUtils.formatDurationMillis(seekBar.getProgress()), text(episode, R.id.time_current));

        // rewind: the service starts over, and its next report moves the bar back
        services.clickMenuItem(episode, R.id.rewind);
        ScreenServices.elapse(1000);
        assertTrue(seekBar.getProgress() < 2000);
        assertEquals(FormatUtils.formatDurationMillis(seekBar.getProgress()), text(episode, R.id.time_current));
        pause.performClick();
        services.run();
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, play.getVisibility());

        services.clickMenuItem(episode, R.id.download);
        assertTrue(cache.isLoaded(uri));
        assertEquals(CacheState.DOWNLOADED.getLabel(app), text(episode, R.id.status_text));
        assertTrue(offersDelete(episode));
        // the context menu of the buttons deletes the copy, then downloads and plays it
        episode.onContextItemSelected(episodeContextMenu(episode).findItem(MENU_DELETE));
        services.run();
        assertFalse(cache.isLoaded(uri));
        assertEquals(app.getString(R.string.status_deleted), text(episode, R.id.status_text));
        assertFalse(offersDelete(episode));
        assertNotNull(episodeContextMenu(episode).findItem(MENU_DOWNLOAD));
        episode.onContextItemSelected(episodeContextMenu(episode).findItem(MENU_DOWNLOAD_AND_PLAY));
        services.run();
        assertTrue(cache.isLoaded(uri));
        assertTrue(audio.isPlaying());
        assertEquals(1, audio.getTrackIndex());

        services.clickMenuItem(episode, R.id.stop);
        assertFalse(audio.isActive());
        assertEquals(View.VISIBLE, play.getVisibility());
        shadowOf(episode).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Job 5: the track info dialog of an episode, a bundled one and a remote one. (The screens
     * handle the track info entry, though their context menus do not offer it.)
     */
    @Test
    public void trackInfoDialogShowsTheEpisode() throws Exception {
        final SherlockListActivity screen = services.openList(number);
        // the remote episode's tags: the dialog shows its year, not its genre
        final DataSource remote = DataSource.toDataSource(item(screen, 1).getUri());
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "2014");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_GENRE, "Podcast");
        for (int position = 0; position < 2; position++) {
            pickHidden(screen, position, MENU_TRACK_INFO);
            ScreenServices.idle();
            final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            assertEquals(item(screen, position).getTitle(), text(dialog, R.id.title_text));
            assertEquals(item(screen, position).getDescription(), text(dialog, R.id.description_text));
            assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
            if (position == 1) {
                assertEquals("2014", text(dialog, R.id.year_text));
            }
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ScreenServices.idle();
            assertFalse(dialog.isShowing());
            // Android prepares a managed dialog on every show, Robolectric only when it creates it
            screen.removeDialog(2);
        }
    }

    /**
     * Job 6: share from the context menu, preferences from the menu.
     * Ringtone, notification and alarm sounds are switched off in these screens: the context
     * menu offers none, and the entries do nothing.
     */
    @Test
    public void shareAndPreferencesAndNoRingtones() throws Exception {
        final SherlockListActivity screen = services.openList(number);
        final AudioItem episode = item(screen, 1);
        services.select(screen, 1, MENU_SHARE);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to " + episode.getTitle() + " " + episode.getUri(), share.getStringExtra(Intent.EXTRA_TEXT));

        // the options menu has no share item: these screens remove it
        assertNull(optionsMenu(screen).findItem(R.id.share));

        shadowOf(screen).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        final List<Integer> offered = groups(contextMenu(screen, 1));
        for (int group = 1; group <= 3; group++) {
            assertFalse(offered.contains(group));
            pickHidden(screen, 1, group);
        }
        for (Intent started = shadowOf(app).getNextStartedService(); started != null;
                started = shadowOf(app).getNextStartedService()) {
            assertFalse(SetRingtoneService.class.getName().equals(started.getComponent().getClassName()));
        }
    }

    /**
     * The rules the row menus rest on: which entries each cache state of a remote episode offers,
     * and that an entry carries the row's position, to which the screen adds its page offset.
     */
    @Test
    public void rowMenuFollowsTheCacheStateAndTheRowPosition() throws Exception {
        final SherlockListActivity screen = services.openList(number);
        final AudioCacheService cache = services.bound(AudioCacheService.class);
        final String uri = item(screen, 2).getUri();
        for (CacheState state : CacheState.values()) {
            cache.putState(uri, state);
            final List<Integer> offered = groups(contextMenu(screen, 2));
            final boolean download = state != CacheState.QUEUED && state != CacheState.DOWNLOADING
                    && state != CacheState.DOWNLOADED && state != CacheState.PLAYING;
            assertEquals(state.name(), download && state != CacheState.STREAMING, offered.contains(MENU_DOWNLOAD_AND_PLAY));
            assertEquals(state.name(), download, offered.contains(MENU_DOWNLOAD));
            assertEquals(state.name(), state == CacheState.DOWNLOADING, offered.contains(MENU_CANCEL_DOWNLOAD));
            assertEquals(state.name(), download && state != CacheState.STREAMING || state == CacheState.QUEUED,
                    offered.contains(MENU_STREAM));
            assertFalse(offered.contains(MENU_PLAY));
            assertTrue(offered.contains(MENU_SHARE));
        }
        // a saved position offers rewind
        cache.putInt(uri, 5000);
        assertTrue(groups(contextMenu(screen, 2)).contains(MENU_REWIND));

        final ContextMenuBuilder menu = contextMenu(screen, 2);
        for (int i = 0; i < menu.size(); i++) {
            assertEquals(2, menu.getItem(i).getItemId());
        }
        cache.putState(uri, CacheState.NONE);
        services.select(screen, 2, MENU_STREAM);
        assertEquals(uri, services.bound(AudioService.class).getCurrentUrl());
    }

    // ---- helpers ----

    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_STREAM = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE = 19;

    private static AudioItem item(final SherlockListActivity screen, final int position) {
        return (AudioItem) screen.getListAdapter().getItem(position);
    }

    private int res(final String kind) {
        return app.getResources().getIdentifier("Podcast" + number + "_track_" + kind, "array", app.getPackageName());
    }
}

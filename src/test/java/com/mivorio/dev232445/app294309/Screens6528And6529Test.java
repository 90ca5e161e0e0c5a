package com.mivorio.dev232445.app294309;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockListActivity;
import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.net.BindException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The list and episode screens of Podcast6528 (its playlist expanded and saved by its manager,
 * with a list of further episodes and a live stream) and Podcast6529 (its playlist built from its
 * arrays) under Robolectric, with the stand-in host on localhost; the services they start are run
 * as Android would run them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Screens6528And6529Test {

    private static final String PKG = "com.mivorio.dev232445.app294309.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "Podcast{0}")
    public static Collection<Object[]> podcasts() {
        return Arrays.asList(new Object[][] { { 6528 }, { 6529 } });
    }

    private final int number;
    private Application app;
    private AudioCacheService cache;
    private AudioService audio;
    private ScreenServices services;

    public Screens6528And6529Test(final int number) {
        this.number = number;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        services = new ScreenServices();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        startHost();
    }

    /** The shipped track URLs name the default port; another test run may hold it for a while. */
    private static void startHost() throws Exception {
        for (int tries = 0;; tries++) {
            try {
                PodcastHost.start(PodcastHost.DEFAULT_PORT);
                return;
            } catch (BindException e) {
                if (tries == 600) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    @After
    public void tearDown() {
        services.close();
        PodcastHost.stop();
    }

    private SherlockListActivity openList() throws Exception {
        final SherlockListActivity list = (SherlockListActivity) Robolectric
                .buildActivity(Class.forName(PKG + "Podcast" + number).asSubclass(Activity.class)).setup().get();
        services.run();
        audio = services.bound(AudioService.class);
        cache = services.bound(AudioCacheService.class);
        return list;
    }

    private String[] array(final String kind) {
        final Resources res = app.getResources();
        return res.getStringArray(res.getIdentifier("Podcast" + number + "_track_" + kind, "array", app.getPackageName()));
    }

    private int row(final String type) {
        return Arrays.asList(array("types")).indexOf(type);
    }

    /** The arrays' titles, a "playlist" entry replaced by the two episodes its list names. */
    private List<String> expectedTitles() {
        final List<String> titles = new ArrayList<String>();
        for (int i = 0; i < array("types").length; i++) {
            if ("playlist".equals(array("types")[i])) {
                titles.add("Extra 1 of podcast " + number);
                titles.add("Extra 2 of podcast " + number);
            } else {
                titles.add(array("titles")[i]);
            }
        }
        return titles;
    }

    private static View rowView(final SherlockListActivity list, final int row) {
        return list.getListAdapter().getView(row, null, list.getListView());
    }

    private static List<String> rows(final SherlockListActivity list) {
        final List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getListAdapter().getCount(); i++) {
            titles.add(((TextView) rowView(list, i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private static String text(final Activity screen, final int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(final Dialog dialog, final int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The context menu of a row, as a long press on it builds it; its entries' titles. */
    private static List<String> contextMenu(final SherlockListActivity list, final int row) {
        final List<String> titles = new ArrayList<String>();
        final ContextMenuBuilder menu = build(list, row);
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    private static ContextMenuBuilder build(final SherlockListActivity list, final int row) {
        final ContextMenuBuilder menu = new ContextMenuBuilder(list);
        list.onCreateContextMenu(menu, list.getListView(), new AdapterView.AdapterContextMenuInfo(null, row, row));
        return menu;
    }

    private static MenuItem entry(final SherlockListActivity list, final int row, final String title) {
        final ContextMenuBuilder menu = build(list, row);
        MenuItem found = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                found = menu.getItem(i);
            }
        }
        assertNotNull(title + " in " + contextMenu(list, row), found);
        return found;
    }

    /** Picks the row's context menu entry with that title, then runs what it started. */
    private void choose(final SherlockListActivity list, final int row, final String title) throws Exception {
        list.onContextItemSelected(entry(list, row, title));
        services.run();
    }

    /** A list button (the screens handle them in onClick). */
    private void click(final Activity list, final int id) throws Exception {
        final View button = new View(list);
        button.setId(id);
        ((View.OnClickListener) list).onClick(button);
        services.run();
    }

    private void menu(final Activity screen, final int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        services.run();
    }

    private int broadcasts(final String action) {
        int count = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((PKG + action).equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    private Intent lastBroadcast(final String action) {
        Intent last = null;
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
        assertEquals(expectedTitles(), rows(list));
        final String manager = "Podcast" + number + ".PlaylistManager.broadcast.";
        if (row("playlist") == -1) {
            // Built from the arrays: the playlist manager is not asked.
            assertEquals(0, broadcasts(manager + "PLAYLIST_NOT_LOADED") + broadcasts(manager + "PLAYLIST_LOADED"));
            return;
        }
        // No saved playlist at first: expanded through the manager (the host's list of further
        // episodes) and saved; opened again, the saved playlist is loaded without the host.
        assertEquals(1, broadcasts(manager + "PLAYLIST_NOT_LOADED"));
        assertTrue(app.getFileStreamPath("Podcast" + number + "_playlist.json").exists());
        PodcastHost.stop();
        list = openList();
        assertEquals(1, broadcasts(manager + "PLAYLIST_LOADED"));
        assertEquals(expectedTitles(), rows(list));
        startHost();
        final int expanded = broadcasts(manager + "PLAYLIST_EXPANDED");
        menu(list, R.id.refresh);
        assertEquals(expanded + 1, broadcasts(manager + "PLAYLIST_EXPANDED"));
        assertEquals(expectedTitles(), rows(list));
    }

    @Test
    public void listPlaysPausesSkipsRepeatsAndStopsThroughTheService() throws Exception {
        final SherlockListActivity list = openList();
        choose(list, 0, "Play");
        assertTrue(audio.isPlaying());
        assertEquals(array("files")[0], audio.getCurrentUrl());
        final ImageView marker = (ImageView) rowView(list, 0).findViewById(R.id.play_marker);
        assertEquals(View.VISIBLE, marker.getVisibility());
        assertEquals(R.drawable.indicator_playing, shadowOf(marker.getDrawable()).getCreatedFromResId());

        click(list, R.id.pause);
        assertTrue(audio.isPaused());
        click(list, R.id.next);
        assertEquals(1, audio.getTrackIndex());
        click(list, R.id.prev);
        assertEquals(0, audio.getTrackIndex());
        click(list, R.id.play);
        assertTrue(audio.isPlaying());

        menu(list, R.id.repeat_mode_single);
        assertEquals(RepeatMode.ONE_TRACK, audio.getPlaylist().getRepeatMode());
        assertEquals("ONE_TRACK", app.getSharedPreferences(PKG + "SoundBoardActivity", 0).getString("REPEAT_MODE", null));
        menu(list, R.id.goto_current_track);
        final Intent current = shadowOf(list).getNextStartedActivity();
        assertEquals(PKG + "Podcast" + number + "_Episode", current.getComponent().getClassName());
        assertEquals(0, current.getIntExtra("TRACK_INDEX", -1));

        menu(list, R.id.stop);
        assertEquals(PlaybackState.Stopped, audio.getState());
        // A playback error of the service replaces the title line.
        app.sendBroadcast(new Intent(PKG + "broadcast.ERROR").putExtra(PKG + "extra.ERROR_MESSAGE", "Error accessing audio file"));
        ScreenServices.idle();
        assertEquals("Error accessing audio file", text(list, R.id.track_title));
    }

    @Test
    public void downloadPlayFromTheCacheDeleteAndCancel() throws Exception {
        final SherlockListActivity list = openList();
        final int row = row("remote");
        final String url = array("files")[row];
        choose(list, row, "Download");
        assertTrue(cache.isLoaded(url));
        assertEquals(CacheState.DOWNLOADED.getLabel(list), ((TextView) rowView(list, row).findViewById(R.id.status)).getText().toString());
        assertEquals(Arrays.asList("Play", "Delete", "Share"), contextMenu(list, row));

        choose(list, row, "Play");
        assertEquals(url, audio.getCurrentUrl());
        assertTrue(audio.isPlayingFromCache());
        menu(list, R.id.stop);
        final File copy = new File(cache.getString(url));
        choose(list, row, "Delete");
        assertFalse(cache.isLoaded(url));
        assertFalse(copy.exists());
        assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());

        // Download and play: the episode plays once it is in the cache.
        choose(list, row + 1, "Download and play");
        assertEquals(row + 1, audio.getTrackIndex());
        assertTrue(audio.isPlayingFromCache());

        // Cancel asks the downloader to stop.
        cache.putState(url, CacheState.DOWNLOADING);
        list.onContextItemSelected(entry(list, row, "Cancel download"));
        Intent cancel = shadowOf(app).getNextStartedService();
        while (cancel.getAction() == null) {
            cancel = shadowOf(app).getNextStartedService();
        }
        assertEquals(PKG + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(url, cancel.getStringExtra(PKG + "extra.FROM_URI"));
    }

    /** Which entries a row offers: by the episode's cache state, its kept position, its kind. */
    @Test
    public void contextMenuOfARowFollowsItsCacheState() throws Exception {
        final SherlockListActivity list = openList();
        final int row = row("remote");
        final String url = array("files")[row];
        assertEquals(Arrays.asList("Download and play", "Download", "Stream", "Share"), contextMenu(list, row));
        cache.putState(url, CacheState.STREAMING);
        assertEquals(Arrays.asList("Download", "Share"), contextMenu(list, row));
        cache.putState(url, CacheState.QUEUED);
        assertEquals(Arrays.asList("Stream", "Share"), contextMenu(list, row));
        cache.putState(url, CacheState.DOWNLOADING);
        assertEquals(Arrays.asList("Cancel download", "Share"), contextMenu(list, row));
        cache.putState(url, CacheState.PLAYING);
        assertEquals(Arrays.asList("Share"), contextMenu(list, row));
        // A position kept for the episode adds rewind, which clears it.
        cache.putState(url, CacheState.STOPPED);
        cache.putInt(url, 5000);
        assertEquals(Arrays.asList("Download and play", "Download", "Stream", "Rewind", "Share"), contextMenu(list, row));
        choose(list, row, "Rewind");
        assertEquals(0, cache.getInt(url));
        // A bundled file is played, never downloaded.
        assertEquals(Arrays.asList("Play", "Share"), contextMenu(list, row("asset")));
    }

    @Test
    public void episodeScreenShowsItsEpisodePlaysSeeksDownloadsAndDeletes() throws Exception {
        final SherlockListActivity list = openList();
        final int row = row("remote");
        shadowOf(list.getListView()).performItemClick(row);
        final Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(PKG + "Podcast" + number + "_Episode", opened.getComponent().getClassName());
        final SherlockActivity episode = (SherlockActivity) Robolectric
                .buildActivity(Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class), opened).setup().get();
        services.run();
        assertEquals("Podcast " + number, episode.getSupportActionBar().getTitle());
        assertEquals(array("titles")[row], text(episode, R.id.title_text));
        assertEquals(app.getString(R.string.x_of_y, row + 1, expectedTitles().size()), text(episode, R.id.track_text));
        assertEquals(array("descriptions")[row], text(episode, R.id.description_text));

        episode.findViewById(R.id.play).performClick();
        services.run();
        assertTrue(audio.isPlaying());
        assertEquals(array("files")[row], audio.getCurrentUrl());
        assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

        // A drag on the seek bar seeks; the service's position broadcasts move bar and time.
        final SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
        ScreenServices.elapse(AudioService.TICK_INTERVAL);
        final int position = lastBroadcast("broadcast.POSITION_CHANGED").getIntExtra(PKG + "extra.SEEK_POSITION", 0);
        assertTrue(position >= 12000);
        assertEquals(position, seekBar.getProgress());
        assertEquals(FormatUtils.formatDurationMillis(position), text(episode, R.id.time_current));

        episode.findViewById(R.id.pause).performClick();
        services.run();
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        // While paused the elapsed time blinks; playing again, it stays shown.
        final View time = episode.findViewById(R.id.time_current);
        final int shown = time.getVisibility();
        ScreenServices.elapse(ProgressSpinner.BLINK_INTERVAL_MS);
        assertEquals(shown == View.VISIBLE ? View.INVISIBLE : View.VISIBLE, time.getVisibility());
        episode.findViewById(R.id.play).performClick();
        services.run();
        ScreenServices.elapse(ProgressSpinner.BLINK_INTERVAL_MS);
        assertEquals(View.VISIBLE, time.getVisibility());
        episode.findViewById(R.id.pause).performClick();
        services.run();

        menu(episode, R.id.download);
        assertTrue(cache.isLoaded(array("files")[row]));
        assertEquals(CacheState.DOWNLOADED.getLabel(episode), text(episode, R.id.status_text));
        final File copy = new File(cache.getString(array("files")[row]));
        menu(episode, R.id.delete);
        assertFalse(copy.exists());
        assertEquals(app.getString(R.string.status_deleted), text(episode, R.id.status_text));
        menu(episode, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
    }

    /** Asks for a row's track info: entry 6 of the handler, which the menu does not offer. */
    private Dialog trackInfo(final SherlockListActivity list, final int row) throws Exception {
        list.onContextItemSelected(new ContextMenuBuilder(list).add(6, row, 0, "track info"));
        services.run();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void trackInfoDialogShowsTheEpisodesTagsAndTheLiveStreamStats() throws Exception {
        final SherlockListActivity list = openList();
        final int row = row("remote");
        final DataSource episode = DataSource.toDataSource(array("files")[row]);
        ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The hosts");
        ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Podcast " + number);
        ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_YEAR, "2014");
        Dialog info = trackInfo(list, row);
        assertEquals(array("titles")[row], text(info, R.id.title_text));
        assertEquals("The hosts", text(info, R.id.artist_text));
        assertEquals("Podcast " + number, text(info, R.id.album_text));
        assertEquals("2014", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        if (row("stream") != -1) {
            final int stream = expectedTitles().indexOf(array("titles")[row("stream")]);
            info.dismiss();
            // Robolectric prepares a managed dialog only when it creates it.
            list.removeDialog(2);
            info = trackInfo(list, stream);
            final String nl = System.getProperty("line.separator");
            assertEquals(array("titles")[row("stream")] + nl + nl + "Podcast " + number + " live", text(info, R.id.title_text));
            assertTrue(text(info, R.id.shoutcast_text).startsWith("Status: online" + nl + "Current Listeners: "));
            assertTrue(text(info, R.id.shoutcast_text).endsWith(nl + "Max Listeners: 100" + nl + "Bitrate: 64"));
            assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        }
    }

    @Test
    public void shareAnEpisodeAndOpenThePreferences() throws Exception {
        final SherlockListActivity list = openList();
        final int row = row("remote");
        choose(list, row, "Share");
        final Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.listening_to) + " " + array("titles")[row] + " " + array("files")[row],
                share.getStringExtra(Intent.EXTRA_TEXT));
        menu(list, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }
}

package com.mivorio.dev232445.app294309;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockListActivity;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The list and episode screens of podcasts 6528 (its playlist saved by its manager, with a list
 * of further episodes and a live stream) and 6529 (its playlist built from its arrays), run as the
 * program joins them: AudioService and AudioCacheService bound, the requests to services and
 * playlist managers delivered, the stand-in host serving the episodes.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastScreens6528Test {

    private static final String A = "com.mivorio.dev232445.app294309.";
    private static final List<Class<? extends SherlockListActivity>> LISTS = Arrays.asList(Podcast6528.class, Podcast6529.class);

    private Application app;
    private AudioCacheService cache;
    private AudioService audio;
    private final List<String> requests = new ArrayList<String>();

    @BeforeClass
    public static void startHost() throws Exception {
        // The shipped track URLs name the default port; wait while another build holds it.
        for (int tries = 0; ; tries++) {
            try {
                PodcastHost.start(PodcastHost.DEFAULT_PORT);
                return;
            } catch (java.net.BindException e) {
                if (tries == 120) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    @AfterClass
    public static void stopHost() {
        PodcastHost.stop();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
    }

    /** Fresh services for a screen: binds naming no other service reach the cache service. */
    private void services() {
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        audio = Robolectric.buildService(AudioService.class).create().get();
        for (String action : new String[] {"START", "PLAY"}) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(A + "audio.action." + action, null, app, AudioService.class),
                    new ComponentName(app, AudioService.class), audio.onBind(null));
        }
        deliver();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Delivers every service request made so far, and those they make, as Android would. */
    private void deliver() {
        idle();
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            String service = intent.getComponent().getClassName();
            String action = intent.getAction();
            requests.add(action);
            if (service.equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, 1);
            } else if (service.equals(AudioCacheService.class.getName())) {
                // a bind without action needs no command
                if (action != null) {
                    cache.onStartCommand(intent, 0, 1);
                }
            } else {
                try {
                    Class<? extends IntentService> type = Class.forName(service).asSubclass(IntentService.class);
                    Method work = type.getDeclaredMethod("onHandleIntent", Intent.class);
                    work.setAccessible(true);
                    work.invoke(Robolectric.buildService(type, intent).create().get(), intent);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
            idle();
        }
    }

    /** Waits for work done off the main thread (file deletes, track info lookups). */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private <T extends Activity> T open(Class<T> screen) {
        services();
        T activity = Robolectric.buildActivity(screen).setup().get();
        deliver();
        return activity;
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        deliver();
        return activity;
    }

    private static ListView list(Activity screen) {
        return (ListView) screen.findViewById(android.R.id.list);
    }

    private static String row(Activity screen, int position, int view) {
        ListView list = list(screen);
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(view)).getText().toString();
    }

    private static String text(Activity screen, int view) {
        return ((TextView) screen.findViewById(view)).getText().toString();
    }

    private String url(Activity screen, int position) {
        return ((AudioItem) list(screen).getAdapter().getItem(position)).getUri();
    }

    /** A context menu: the list screen's for a row, or the episode screen's. */
    private static final class Menu extends RoboMenu implements ContextMenu {
        Menu(Activity screen, int position) {
            super(screen);
            if (screen instanceof SherlockListActivity) {
                screen.onCreateContextMenu(this, list(screen), new AdapterView.AdapterContextMenuInfo(null, position, position));
            } else {
                screen.onCreateContextMenu(this, screen.findViewById(R.id.buttons), null);
            }
        }

        List<String> titles() {
            List<String> titles = new ArrayList<String>();
            for (int i = 0; i < size(); i++) {
                titles.add(getItem(i).getTitle().toString());
            }
            return titles;
        }

        MenuItem item(String title) {
            MenuItem item = findMenuItem(title);
            assertNotNull(title + " in " + titles(), item);
            return item;
        }

        @Override public ContextMenu setHeaderTitle(int titleRes) { return this; }
        @Override public ContextMenu setHeaderTitle(CharSequence title) { return this; }
        @Override public ContextMenu setHeaderIcon(int iconRes) { return this; }
        @Override public ContextMenu setHeaderIcon(android.graphics.drawable.Drawable icon) { return this; }
        @Override public ContextMenu setHeaderView(View view) { return this; }
        @Override public void clearHeader() { }
    }

    private void choose(Activity screen, int position, String title) {
        screen.onContextItemSelected(new Menu(screen, position).item(title));
        deliver();
    }

    private void click(Activity screen, int id) {
        View button = new View(app);
        button.setId(id);
        ((View.OnClickListener) screen).onClick(button);
        deliver();
    }

    private void menu(Activity screen, int id) {
        shadowOf(screen).clickMenuItem(id);
        deliver();
    }

    private Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ((A + action).equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    private static String barTitle(Activity screen) {
        return (screen instanceof SherlockListActivity ? ((SherlockListActivity) screen).getSupportActionBar()
                : ((SherlockActivity) screen).getSupportActionBar()).getTitle().toString();
    }

    private static String podcast(Activity screen) {
        return screen.getClass().getSimpleName().substring("Podcast".length(), "Podcast".length() + 4);
    }

    @Test
    public void listScreensShowTheirPlaylistLoadedOrExpandedAndSavedAndRefreshExpandsIt() {
        Podcast6529 fixed = open(Podcast6529.class);
        assertEquals("Podcast 6529", barTitle(fixed));
        assertEquals(3, list(fixed).getAdapter().getCount());
        assertEquals("Episode 2 of podcast 6529", row(fixed, 2, R.id.title));
        assertFalse(requests.contains(A + "Podcast6529.PlaylistManager.action.LOAD"));

        // No saved playlist yet: the manager expands the arrays, the list of further episodes
        // fetched from the host taking the place of its entry, and saves the result.
        requests.clear();
        Podcast6528 expanded = open(Podcast6528.class);
        assertEquals("Podcast 6528", barTitle(expanded));
        assertEquals(Arrays.asList(A + "Podcast6528.PlaylistManager.action.LOAD", A + "Podcast6528.PlaylistManager.action.EXPAND"),
                managerRequests("Podcast6528"));
        assertEquals(6, list(expanded).getAdapter().getCount());
        assertEquals("Extra 1 of podcast 6528", row(expanded, 3, R.id.title));
        assertEquals("Podcast 6528 live", row(expanded, 5, R.id.title));
        File saved = app.getFileStreamPath("Podcast6528_playlist.json");
        assertTrue(saved.exists());

        // The next start loads the saved playlist; refresh expands the arrays again.
        requests.clear();
        Podcast6528 again = open(Podcast6528.class);
        assertEquals(Arrays.asList(A + "Podcast6528.PlaylistManager.action.LOAD"), managerRequests("Podcast6528"));
        assertEquals(6, list(again).getAdapter().getCount());
        saved.delete();
        menu(again, R.id.refresh);
        assertTrue(managerRequests("Podcast6528").contains(A + "Podcast6528.PlaylistManager.action.EXPAND"));
        assertEquals(6, list(again).getAdapter().getCount());
        assertTrue(saved.exists());
    }

    @Test
    public void listScreensPlayPauseSkipStopAndRepeatThroughTheServiceAndGoToTheCurrentTrack() {
        for (Class<? extends SherlockListActivity> type : LISTS) {
            SherlockListActivity screen = open(type);
            choose(screen, 0, "Play");
            assertTrue(audio.isPlaying());
            assertEquals(0, audio.getTrackIndex());
            View marker = list(screen).getAdapter().getView(0, null, list(screen)).findViewById(R.id.play_marker);
            assertEquals(View.VISIBLE, marker.getVisibility());
            assertEquals(R.drawable.indicator_playing, shadowOf(((android.widget.ImageView) marker).getDrawable()).getCreatedFromResId());

            click(screen, R.id.pause);
            assertTrue(audio.isPaused());
            click(screen, R.id.next);
            assertEquals(1, audio.getTrackIndex());
            click(screen, R.id.prev);
            assertEquals(0, audio.getTrackIndex());
            click(screen, R.id.play);
            assertTrue(audio.isPlaying());

            menu(screen, R.id.repeat_mode_single);
            assertEquals(RepeatMode.ONE_TRACK, audio.getPlaylist().getRepeatMode());
            assertEquals("ONE_TRACK", app.getSharedPreferences(A + "SoundBoardActivity", 0).getString("REPEAT_MODE", null));

            menu(screen, R.id.goto_current_track);
            Intent episode = shadowOf(screen).getNextStartedActivity();
            assertEquals(A + "Podcast" + podcast(screen) + "_Episode", episode.getComponent().getClassName());
            assertEquals(0, episode.getIntExtra("TRACK_INDEX", -1));

            menu(screen, R.id.stop);
            assertEquals(PlaybackState.Stopped, audio.getState());
            // A playback error replaces the title line.
            choose(screen, 1, "Stream");
            app.sendBroadcast(new Intent(A + "broadcast.ERROR").putExtra(A + "extra.ERROR_MESSAGE", "Error accessing audio file"));
            idle();
            assertEquals("Error accessing audio file", text(screen, R.id.track_title));
        }
    }

    @Test
    public void listScreensDownloadCancelAndDeleteFromTheContextMenuAndPlayTheDownloadedEpisode() throws Exception {
        for (Class<? extends SherlockListActivity> type : LISTS) {
            SherlockListActivity screen = open(type);
            String first = url(screen, 1);
            choose(screen, 1, "Download");
            assertTrue(cache.isLoaded(first));
            assertEquals("Downloaded", row(screen, 1, R.id.status));
            // A downloaded episode plays from its file in the cache.
            assertEquals(Arrays.asList("Play", "Delete", "Share"), new Menu(screen, 1).titles());
            choose(screen, 1, "Play");
            assertTrue(audio.isPlaying());
            assertEquals(DataSource.toDataSource(cache.getString(first)), shadowOf(audio.player.player).getDataSource());
            menu(screen, R.id.stop);
            File file = new File(cache.getString(first));
            choose(screen, 1, "Delete");
            await(() -> !cache.isLoaded(first));
            assertFalse(file.exists());
            assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());

            // Download and play: the finished download starts playing.
            String second = url(screen, 2);
            choose(screen, 2, "Download and play");
            assertTrue(audio.isPlaying());
            assertEquals(2, audio.getTrackIndex());
            assertEquals(DataSource.toDataSource(cache.getString(second)), shadowOf(audio.player.player).getDataSource());

            // A download under way can be cancelled: the downloader is told.
            cache.putState(first, CacheState.DOWNLOADING);
            screen.onContextItemSelected(new Menu(screen, 1).item("Cancel download"));
            Intent cancel = shadowOf(app).getNextStartedService();
            assertEquals(A + "FileDownloader.action.CANCEL", cancel.getAction());
            assertEquals(first, cancel.getStringExtra(A + "extra.FROM_URI"));
        }
    }

    @Test
    public void episodeScreensOpenFromARowAndPlaySeekPauseDownloadAndDelete() throws Exception {
        for (Class<? extends SherlockListActivity> type : LISTS) {
            SherlockListActivity screen = open(type);
            shadowOf(list(screen)).performItemClick(1);
            Intent opened = shadowOf(screen).getNextStartedActivity();
            Activity episode = open(Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class), opened);
            String name = "podcast " + podcast(screen);
            assertEquals("Podcast " + podcast(screen), barTitle(episode));
            assertEquals("Episode 1 of " + name, text(episode, R.id.title_text));
            assertEquals("2 of " + list(screen).getAdapter().getCount(), text(episode, R.id.track_text));

            episode.findViewById(R.id.play).performClick();
            deliver();
            assertTrue(audio.isPlaying());
            assertEquals(1, audio.getTrackIndex());
            assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());
            assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

            // A drag on the seek bar seeks; the service's position broadcast moves bar and time.
            SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
            shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AudioService.TICK_INTERVAL));
            int position = lastBroadcast("broadcast.POSITION_CHANGED").getIntExtra(A + "extra.SEEK_POSITION", 0);
            assertTrue(position >= 12000);
            assertEquals(position, seekBar.getProgress());
            assertEquals(FormatUtils.formatDurationMillis(position), text(episode, R.id.time_current));

            episode.findViewById(R.id.pause).performClick();
            deliver();
            assertTrue(audio.isPaused());
            assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());

            String file = url(screen, 1);
            menu(episode, R.id.download);
            assertTrue(cache.isLoaded(file));
            assertEquals("Downloaded", text(episode, R.id.status_text));
            File downloaded = new File(cache.getString(file));
            menu(episode, R.id.delete);
            await(() -> "Deleted".equals(text(episode, R.id.status_text)));
            assertFalse(downloaded.exists());

            menu(episode, R.id.preferences);
            assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /** Asks a list screen for a row's track info (group 6 of its context menu handler). */
    private Dialog trackInfo(SherlockListActivity screen, int position) throws Exception {
        org.robolectric.fakes.RoboMenuItem info = new org.robolectric.fakes.RoboMenuItem(app);
        info.setGroupId(6);
        info.setItemId(position);
        screen.onContextItemSelected(info);
        TrackInfoTask lookup = screen instanceof Podcast6528 ? ((Podcast6528) screen).playlistTask : ((Podcast6529) screen).trackInfoTask;
        ((AsyncTask<?, ?, ?>) lookup).get(10, TimeUnit.SECONDS);
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String dialogText(Dialog dialog, int view) {
        return ((TextView) dialog.findViewById(view)).getText().toString();
    }

    @Test
    public void trackInfoDialogsShowAnEpisodesTagsAndALiveStreamsStats() throws Exception {
        Podcast6529 fixed = open(Podcast6529.class);
        DataSource episode = DataSource.toDataSource(url(fixed, 1));
        ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The hosts");
        ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Podcast 6529");
        ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_YEAR, "2014");
        Dialog tags = trackInfo(fixed, 1);
        assertEquals("Episode 1 of podcast 6529", dialogText(tags, R.id.title_text));
        assertEquals("The hosts", dialogText(tags, R.id.artist_text));
        assertEquals("Podcast 6529", dialogText(tags, R.id.album_text));
        assertEquals("2014", dialogText(tags, R.id.year_text));
        assertEquals(View.GONE, tags.findViewById(R.id.shoutcast_text).getVisibility());

        Podcast6528 live = open(Podcast6528.class);
        Dialog stats = trackInfo(live, 5);
        String nl = System.getProperty("line.separator");
        assertEquals("Podcast 6528 live" + nl + nl + "Podcast 6528 live", dialogText(stats, R.id.title_text));
        assertTrue(dialogText(stats, R.id.shoutcast_text).startsWith("Status: online" + nl + "Current Listeners: "));
        assertTrue(dialogText(stats, R.id.shoutcast_text).endsWith(nl + "Max Listeners: 100" + nl + "Bitrate: 64"));
        assertEquals(View.GONE, stats.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void listScreensShareARowAndOpenThePreferences() {
        for (Class<? extends SherlockListActivity> type : LISTS) {
            SherlockListActivity screen = open(type);
            choose(screen, 1, "Share");
            Intent share = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals("Listening to Episode 1 of podcast " + podcast(screen) + " " + url(screen, 1), share.getStringExtra(Intent.EXTRA_TEXT));

            menu(screen, R.id.preferences);
            assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void contextMenuOffersWhatTheRowsCacheStateAllows() {
        for (Class<? extends SherlockListActivity> type : LISTS) {
            SherlockListActivity screen = open(type);
            String remote = url(screen, 1);
            assertEquals(Arrays.asList("Download and play", "Download", "Stream", "Share"), new Menu(screen, 1).titles());
            cache.putState(remote, CacheState.STREAMING);
            assertEquals(Arrays.asList("Download", "Share"), new Menu(screen, 1).titles());
            cache.putState(remote, CacheState.QUEUED);
            assertEquals(Arrays.asList("Stream", "Share"), new Menu(screen, 1).titles());
            cache.putState(remote, CacheState.DOWNLOADING);
            assertEquals(Arrays.asList("Cancel download", "Share"), new Menu(screen, 1).titles());
            // A resume position kept for the episode adds rewind; rewind clears it.
            cache.putState(remote, CacheState.STOPPED);
            cache.putInt(remote, 5000);
            assertEquals(Arrays.asList("Download and play", "Download", "Stream", "Rewind", "Share"), new Menu(screen, 1).titles());
            choose(screen, 1, "Rewind");
            assertEquals(0, cache.getInt(remote));
            // A bundled file is played, not downloaded; a downloaded episode can be deleted.
            assertEquals(Arrays.asList("Play", "Share"), new Menu(screen, 0).titles());
            cache.putBoolean(remote, true);
            assertEquals(Arrays.asList("Play", "Delete", "Share"), new Menu(screen, 1).titles());
        }
    }

    private List<String> managerRequests(String podcast) {
        List<String> found = new ArrayList<String>();
        for (String action : requests) {
            if (action != null && action.startsWith(A + podcast + ".PlaylistManager.action.") && !action.endsWith(".SAVE")) {
                found.add(action);
            }
        }
        return found;
    }
}

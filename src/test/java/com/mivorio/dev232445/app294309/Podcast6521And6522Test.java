package com.mivorio.dev232445.app294309;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.android.internal.view.menu.ContextMenuBuilder;

import java.lang.reflect.Method;
import java.time.Duration;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The list and episode screens of Podcast6521 and Podcast6522 doing their jobs as the program
 * joins them: the screens bound to AudioService and AudioCacheService, the services started by
 * the screens' intents, the stand-in host on loopback for the remote episodes and lists.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Podcast6521And6522Test {
    private static final String A = "com.mivorio.dev232445.app294309.";
    private static final int LENGTH = 30000;

    @ParameterizedRobolectricTestRunner.Parameters(name = "Podcast{0}")
    public static Collection<Object[]> podcasts() {
        List<Object[]> list = new ArrayList<Object[]>();
        list.add(new Object[] {6521});
        list.add(new Object[] {6522});
        return list;
    }

    private final int number;
    /** The actions and the classes of the services the screens started. */
    private final List<String> handled = new ArrayList<String>();
    private final List<Class<?>> started = new ArrayList<Class<?>>();
    private Application app;
    private AudioService audio;
    private AudioCacheService cache;

    public Podcast6521And6522Test(int number) {
        this.number = number;
    }

    @Before
    public void setUp() throws Exception {
        PodcastHost.start(PodcastHost.DEFAULT_PORT);
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        IBinder cacheBinder = cache.onBind(null);
        bind(new Intent(app, AudioCacheService.class), cacheBinder);
        bind(new Intent(A + "AudioCache.action.START", null, app, AudioCacheService.class), cacheBinder);
        audio = Robolectric.buildService(AudioService.class).create().get();
        IBinder audioBinder = audio.onBind(null);
        bind(new Intent(A + "audio.action.START", null, app, AudioService.class), audioBinder);
        bind(new Intent(A + "audio.action.PLAY", null, app, AudioService.class), audioBinder);
        // every episode plays for LENGTH ms, streamed or from its downloaded copy
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        // background work (cache sync, track info, file deletion) runs when it is started
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        run();
    }

    @After
    public void tearDown() {
        PodcastHost.stop();
    }

    private void bind(Intent intent, IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    private String[] array(String kind) {
        return app.getResources().getStringArray(
                app.getResources().getIdentifier("Podcast" + number + "_track_" + kind, "array", app.getPackageName()));
    }

    private String[] files() {
        return array("files");
    }

    private Class<? extends Activity> screen(String suffix) throws Exception {
        return Class.forName(A + "Podcast" + number + suffix).asSubclass(Activity.class);
    }

    /**
     * Runs what the screens asked for: the started services get their intents (the intent
     * services handle them at once), and the main looper runs what was posted, until nothing is
     * left.
     */
    private void run() throws Exception {
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            handled.add(intent.getAction());
            started.add(type);
            if ((type == AudioService.class || type == AudioCacheService.class) && intent.getAction() == null) {
                // AudioService binding the cache: binds are recorded with the started services
            } else if (type == AudioService.class) {
                audio.onStartCommand(intent, 0, 1);
            } else if (type == AudioCacheService.class) {
                cache.onStartCommand(intent, 0, 1);
            } else {
                Service service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
                service.onDestroy();
            }
        }
    }

    private Activity open() throws Exception {
        Activity list = Robolectric.buildActivity(screen("")).setup().get();
        run();
        return list;
    }

    private ListView rows(Activity list) {
        return (ListView) list.findViewById(android.R.id.list);
    }

    private List<String> titles(Activity list) {
        ListView view = rows(list);
        List<String> titles = new ArrayList<String>();
        for (int row = 0; row < view.getAdapter().getCount(); row++) {
            titles.add(((TextView) view.getAdapter().getView(row, null, view).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private View row(Activity list, int position) {
        ListView view = rows(list);
        return view.getAdapter().getView(position, null, view);
    }

    /** The titles of the context menu that the list screen builds for a row. */
    private List<String> menu(Activity list, int position) {
        List<String> titles = new ArrayList<String>();
        for (MenuItem item : contextMenu(list, position)) {
            titles.add(item.getTitle().toString());
        }
        return titles;
    }

    private List<MenuItem> contextMenu(Activity list, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        list.onCreateContextMenu(menu, rows(list), new AdapterView.AdapterContextMenuInfo(null, position, 0));
        List<MenuItem> items = new ArrayList<MenuItem>();
        for (int i = 0; i < menu.size(); i++) {
            items.add(menu.getItem(i));
        }
        return items;
    }

    private void select(Activity list, int position, int title) throws Exception {
        for (MenuItem item : contextMenu(list, position)) {
            if (item.getTitle().toString().equals(app.getString(title))) {
                list.onContextItemSelected(item);
                run();
                return;
            }
        }
        throw new AssertionError(app.getString(title) + " is not offered for row " + position);
    }

    /** A context menu entry the screen handles (group, row) whether or not its menu offers it. */
    private void selectGroup(Activity list, int group, int position) throws Exception {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        list.onContextItemSelected(item);
        run();
    }

    private void click(Activity screen, int id) throws Exception {
        View button = new View(screen);
        button.setId(id);
        ((View.OnClickListener) screen).onClick(button);
        run();
    }

    private void elapse(long millis) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        run();
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void listScreenShowsItsPodcastAndEpisodesAndRefreshExpandsAgain() throws Exception {
        Activity list = open();

        assertEquals("Podcast " + number, ((SherlockListActivity) list).getSupportActionBar().getTitle());
        List<String> rows = titles(list);
        List<String> types = Arrays.asList(array("types"));
        if (!types.contains("playlist")) {
            assertEquals(Arrays.asList(array("titles")), rows);
            return;
        }
        // the expandable entry became the episodes of its list, saved by the playlist manager
        assertEquals(array("titles")[0], rows.get(0));
        assertTrue(rows.contains("Extra 1 of podcast " + number));
        assertTrue(handled.contains(A + "Podcast" + number + ".PlaylistManager.action.EXPAND"));

        // opened again, the screen loads the saved playlist: the host is not asked
        PodcastHost.stop();
        assertEquals(rows, titles(open()));

        PodcastHost.start(PodcastHost.DEFAULT_PORT);
        handled.clear();
        shadowOf(list).clickMenuItem(R.id.refresh);
        run();
        assertTrue(handled.contains(A + "Podcast" + number + ".PlaylistManager.action.EXPAND"));
        assertEquals(rows, titles(list));
    }

    @Test
    public void episodePlaysThroughTheAudioServiceAndTheControlsFollowIt() throws Exception {
        Activity list = open();
        String[] files = files();

        select(list, 1, R.string.podcast_context_menu_stream);
        assertTrue(audio.isPlaying());
        assertEquals(files[1], audio.getCurrentUrl());
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.play_marker).getVisibility());

        select(list, 1, R.string.podcast_context_menu_pause);
        assertTrue(audio.isPaused());
        click(list, R.id.next);
        assertEquals(files[2], audio.getCurrentUrl());
        click(list, R.id.prev);
        assertEquals(files[1], audio.getCurrentUrl());
        assertTrue(audio.isPlaying());

        elapse(3000);
        select(list, 1, R.string.podcast_context_menu_rewind);
        assertEquals(0, audio.getPosition());

        shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, audio.getPlaylist().getRepeatMode());

        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        Intent episode = shadowOf(list).getNextStartedActivity();
        assertEquals(A + "Podcast" + number + "_Episode", episode.getComponent().getClassName());
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));

        select(list, 1, R.string.podcast_context_menu_stop);
        assertFalse(audio.isActive());
    }

    @Test
    public void downloadedEpisodeShowsItsStateAndPlaysFromTheCache() throws Exception {
        Activity list = open();
        String url = files()[1];

        select(list, 1, R.string.podcast_context_menu_download);
        assertTrue(cache.isLoaded(url));
        assertEquals(app.getString(R.string.cache_state_downloaded), text(row(list, 1), R.id.status));
        assertFalse(menu(list, 1).contains(app.getString(R.string.podcast_context_menu_download)));

        select(list, 1, R.string.podcast_context_menu_play);
        assertTrue(audio.isPlaying());
        assertTrue(audio.isPlayingFromCache());
        select(list, 1, R.string.podcast_context_menu_stop);

        select(list, 1, R.string.podcast_context_menu_delete);
        assertFalse(cache.isLoaded(url));
        assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());

        // download and play: the episode plays from the cache once it is in
        select(list, 2, R.string.podcast_context_menu_download_and_play);
        assertEquals(files()[2], audio.getCurrentUrl());
        assertTrue(audio.isPlayingFromCache());
    }

    @Test
    public void contextMenuOffersWhatTheCacheStateOfTheEpisodeAllows() throws Exception {
        Activity list = open();
        String url = files()[1];
        String download = app.getString(R.string.podcast_context_menu_download);
        String downloadAndPlay = app.getString(R.string.podcast_context_menu_download_and_play);
        String stream = app.getString(R.string.podcast_context_menu_stream);
        String cancel = app.getString(R.string.podcast_context_menu_cancel_download);
        String share = app.getString(R.string.audio_context_menu_share);

        assertEquals(Arrays.asList(downloadAndPlay, download, stream, share), menu(list, 1));
        cache.putState(url, CacheState.STREAMING);
        assertEquals(Arrays.asList(download, share), menu(list, 1));
        cache.putState(url, CacheState.QUEUED);
        assertEquals(Arrays.asList(stream, share), menu(list, 1));
        cache.putState(url, CacheState.DOWNLOADING);
        assertEquals(Arrays.asList(cancel, share), menu(list, 1));

        // the bundled episode is played, never downloaded
        assertEquals(Arrays.asList(app.getString(R.string.podcast_context_menu_play), share), menu(list, 0));

        select(list, 1, R.string.podcast_context_menu_cancel_download);
        assertTrue(handled.contains(A + "FileDownloader.action.CANCEL"));
    }

    @Test
    public void episodeScreenShowsTheEpisodeAndPlaysAndDownloadsIt() throws Exception {
        Activity list = open();
        String url = files()[1];
        rows(list).performItemClick(null, 1, 1);
        Intent open = shadowOf(list).getNextStartedActivity();
        Activity episode = Robolectric.buildActivity(screen("_Episode"), open).setup().get();
        run();
        View page = episode.findViewById(android.R.id.content);

        assertEquals(array("titles")[1], text(page, R.id.title_text));
        assertEquals(app.getString(R.string.x_of_y, 2, rows(list).getAdapter().getCount()), text(page, R.id.track_text));

        episode.findViewById(R.id.play).performClick();
        run();
        assertTrue(audio.isPlaying());
        assertEquals(url, audio.getCurrentUrl());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        elapse(2000);
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        assertTrue(seekBar.getProgress() >= 2000);
        assertEquals(FormatUtils.formatDurationMillis(seekBar.getProgress()), text(page, R.id.time_current));
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 10000, true);
        run();
        assertEquals(10000, audio.getPosition());

        episode.findViewById(R.id.pause).performClick();
        run();
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());

        shadowOf(episode).clickMenuItem(R.id.download);
        run();
        assertTrue(cache.isLoaded(url));
        assertEquals(app.getString(R.string.cache_state_downloaded), text(page, R.id.status_text));
        shadowOf(episode).clickMenuItem(R.id.delete);
        run();
        assertFalse(cache.isLoaded(url));
        assertEquals(app.getString(R.string.status_deleted), text(page, R.id.status_text));
        shadowOf(episode).clickMenuItem(R.id.stop);
        run();
        assertFalse(audio.isActive());
    }

    @Test
    public void trackInfoDialogShowsTheEpisodeAndTheLiveStreamStats() throws Exception {
        Activity list = open();

        selectGroup(list, 6, 1);
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.title_text).getRootView();
        assertEquals(array("titles")[1], text(info, R.id.title_text));
        assertEquals(array("descriptions")[1], text(info, R.id.description_text));

        int stream = Arrays.asList(array("types")).indexOf("stream");
        if (stream != -1) {
            // the live stream is the last row, after the expanded episodes (on a new screen, as
            // Robolectric prepares a managed dialog only when it creates it)
            list = open();
            selectGroup(list, 6, rows(list).getAdapter().getCount() - 1);
            info = ShadowDialog.getLatestDialog().findViewById(R.id.title_text).getRootView();
            assertTrue(text(info, R.id.shoutcast_text).startsWith("Status: online"));
            assertTrue(text(info, R.id.shoutcast_text).endsWith("Bitrate: 64"));
        }
    }

    @Test
    public void shareAndPreferencesFromTheMenusAndNoRingtoneEntries() throws Exception {
        Activity list = open();
        String[] files = files();

        select(list, 1, R.string.audio_context_menu_share);
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.listening_to) + " " + array("titles")[1] + " " + files[1],
                share.getStringExtra(Intent.EXTRA_TEXT));

        // ringtone, notification and alarm sound are off on these podcasts: not offered, not done
        for (MenuItem item : contextMenu(list, 1)) {
            assertTrue(item.getGroupId() > 3);
        }
        for (int group = 1; group <= 3; group++) {
            selectGroup(list, group, 1);
        }
        assertFalse(started.contains(SetRingtoneService.class));

        shadowOf(list).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }
}

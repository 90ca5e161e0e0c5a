/*
 * Drives AudioService and SoundboardService under Robolectric. Each test binds a fresh cache
 * service, creates the player service, gives it a two-track playlist and prepares it, then sends
 * intents to onStartCommand and moves the main looper's clock forward. The media player shadow
 * knows each URL's length, so playing, pausing, seeking and track ends happen in simulated time.
 * Assertions read the service state, the wrapped player, the positions kept in the cache and the
 * broadcasts sent. The live-stream test also starts the local podcast host to answer stream info
 * lookups.
 */
package com.mivorio.dev232445.app294309;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * AudioService and SoundboardService playing Podcast6520's two remote episodes; the media
 * player shadow is told each episode (30 s long).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String PLAY = "com.mivorio.dev232445.app294309.audio.action.PLAY";
    /**
     * Simulated track length in milliseconds; a track's end is reached by advancing past it, for
     * example by LENGTH + 10.
     */
    private static final int LENGTH = 30000;

    private Application app;
    private AudioCacheService cache;
    private String[] urls;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Resources res = app.getResources();
        String[] files = res.getStringArray(R.array.Podcast6520_track_files);
        urls = new String[] {files[1], files[2]};
        for (String url : urls) {
            // Duration LENGTH with zero preparation delay, registered before any player sets these
            // data sources so that preparing succeeds at once.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        }
    }

    /** Podcast6520's two remote episodes (entries 1 and 2 of its arrays). */
    private Playlist episodes(RepeatMode repeatMode) {
        Resources res = app.getResources();
        String[] titles = res.getStringArray(R.array.Podcast6520_track_titles);
        String[] descriptions = res.getStringArray(R.array.Podcast6520_track_descriptions);
        String[] types = res.getStringArray(R.array.Podcast6520_track_types);
        return new PlaylistBuilder("Podcast6520/podcast_playlist_294309_232445_6520",
                "com.mivorio.dev232445.app294309.Podcast6520_Episode").setRepeatMode(repeatMode).setCurrentIndex(0)
                .addTracks(urls, new String[] {titles[1], titles[2]}, new String[] {descriptions[1], descriptions[2]},
                        new String[] {types[1], types[2]}).build();
    }

    private <T extends AudioService> T started(Class<T> type, RepeatMode repeatMode) {
        // The service binds the cache service in onCreate.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Robolectric hands this binder to any bind of AudioCacheService, so the player service
        // works with this test's cache instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        T service = Robolectric.buildService(type).create().get();
        // Idling delivers the bind callback before the playlist is set.
        shadowOf(Looper.getMainLooper()).idle();
        service.setPlaylist(episodes(repeatMode));
        service.prepare();
        return service;
    }

    private void send(AudioService service, String action, int index) {
        Intent intent = new Intent(action, null, app, service.getClass());
        intent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", index);
        intent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
        // onStartCommand is called directly; idling afterwards lets preparation and the posted
        // broadcasts complete.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void elapse(long millis) {
        // idleFor advances the looper clock, and the media player shadow takes its position and
        // track completion from that clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<Intent>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    private MediaPlayerWrapper playerOf(AudioService service) {
        // Reads the service's wrapper field directly; it is null once playback has stopped past
        // the last track.
        return service.player;
    }

    @Test
    public void playRequestPreparesAndStartsTheItemAndBroadcastsItsState() {
        AudioService service = started(AudioService.class, RepeatMode.OFF);
        send(service, PLAY, 0);

        assertTrue(service.isPlaying());
        assertEquals(PlayerState.STARTED, playerOf(service).state);
        assertEquals(DataSource.toDataSource(urls[0]), shadowOf(playerOf(service).player).getDataSource());
        assertEquals(LENGTH, service.getDuration());
        assertEquals(PlaybackState.Playing, service.getPlaylist().getState());
        List<Intent> states = broadcasts("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED");
        // The first state broadcast must be Preparing and the last Playing; any broadcasts in
        // between are not checked.
        assertEquals("Preparing", states.get(0).getStringExtra("com.mivorio.dev232445.app294309.extra.STATE"));
        Intent playing = states.get(states.size() - 1);
        assertEquals("Playing", playing.getStringExtra("com.mivorio.dev232445.app294309.extra.STATE"));
        assertEquals(2, playing.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0));
        AudioItem item = playing.getParcelableExtra("com.mivorio.dev232445.app294309.extra.CURRENT_ITEM");
        assertEquals(urls[0], item.getUri());
        assertEquals(0, broadcasts("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED").get(0)
                .getIntExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", -1));
    }

    @Test
    public void pauseRewindAndPlayAgainResumeTheSameItem() {
        AudioService service = started(AudioService.class, RepeatMode.OFF);
        send(service, PLAY, 0);
        // The clock moves only when told, so 3000 ms of playback puts the position at exactly
        // 3000.
        elapse(3000);
        send(service, service.getPauseAction(), 0);
        assertTrue(service.isPaused());
        assertEquals(PlayerState.PAUSED, playerOf(service).state);
        assertEquals(3000, service.getPosition());

        send(service, service.getRewindAction(), 0);
        // Rewinding while paused returns the position to 0.
        assertEquals(0, service.getPosition());

        MediaPlayerWrapper player = playerOf(service);
        send(service, PLAY, 0);
        assertTrue(service.isPlaying());
        // Resuming reuses the same wrapper rather than building a new player.
        assertTrue(player == playerOf(service));
        assertEquals(PlayerState.STARTED, player.state);
    }

    @Test
    public void seekMovesThePositionAndBroadcastsIt() {
        AudioService service = started(AudioService.class, RepeatMode.OFF);
        send(service, PLAY, 1);
        // paused, so that no time runs on between the seek and the reading of the position
        send(service, service.getPauseAction(), 1);
        service.seekTo(12000);

        assertEquals(12000, service.getPosition());
        List<Intent> positions = broadcasts("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED");
        Intent last = positions.get(positions.size() - 1);
        assertEquals(12000, last.getIntExtra("com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0));
        // The position broadcast names the URL of the item that was seeked.
        assertEquals(urls[1], last.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE"));
    }

    @Test
    public void skipPlaysTheNextItemAndPastTheEndFollowsTheRepeatMode() {
        for (RepeatMode mode : RepeatMode.values()) {
            // Each mode gets a new cache and service from started(), so no state carries over
            // between iterations.
            AudioService service = started(AudioService.class, mode);
            send(service, PLAY, 0);
            send(service, service.getNextAction(), 0);
            assertEquals(1, service.getTrackIndex());
            assertTrue(service.isPlaying());
            assertEquals(DataSource.toDataSource(urls[1]), shadowOf(playerOf(service).player).getDataSource());

            send(service, service.getNextAction(), 0);
            // Of the modes, only ALL_TRACKS wraps from the last item back to the first.
            if (mode == RepeatMode.ALL_TRACKS) {
                assertEquals(0, service.getTrackIndex());
                assertTrue(service.isPlaying());
            } else {
                // A skip leaves even a repeated track; after the last one playback stops.
                assertEquals(PlaybackState.Stopped, service.getState());
                assertNull(playerOf(service));
            }
        }
    }

    @Test
    public void endOfTrackMovesOnAndRepeatsAsThePlaylistSays() {
        AudioService service = started(AudioService.class, RepeatMode.OFF);
        send(service, PLAY, 0);
        // LENGTH + 10 runs past the end of track 0, and with RepeatMode.OFF completion moves on to
        // track 1.
        elapse(LENGTH + 10);
        assertEquals(1, service.getTrackIndex());
        assertTrue(service.isPlaying());
        elapse(LENGTH + 10);
        // Once the last track ends under OFF, playback stops.
        assertEquals(PlaybackState.Stopped, service.getState());

        service.setRepeatMode(RepeatMode.ONE_TRACK);
        send(service, PLAY, 1);
        elapse(LENGTH + 10);
        // With ONE_TRACK, the end of track 1 plays index 1 again instead of stopping.
        assertEquals(1, service.getTrackIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void stopReleasesThePlayerAndBroadcastsStopped() {
        AudioService service = started(AudioService.class, RepeatMode.OFF);
        send(service, PLAY, 0);
        // The wrapper is saved before stop so its released state can still be checked afterwards.
        MediaPlayerWrapper player = playerOf(service);
        send(service, service.getStopAction(), 0);

        assertEquals(PlaybackState.Stopped, service.getState());
        assertEquals(PlayerState.RELEASED, player.state);
        // With nothing playing, the now-playing text is the no_track string.
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
        List<Intent> states = broadcasts("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED");
        assertEquals("Stopped", states.get(states.size() - 1).getStringExtra("com.mivorio.dev232445.app294309.extra.STATE"));
    }

    @Test
    public void keptPositionIsResumedWhenTheCacheIsUsed() {
        AudioService service = started(AudioService.class, RepeatMode.OFF);
        service.setUseCache(true);
        send(service, PLAY, 0);
        elapse(4000);
        send(service, service.getStopAction(), 0);
        // With the cache in use, stopping after 4000 ms leaves 4000 stored for that URL.
        assertEquals(4000, cache.getInt(urls[0]));

        send(service, PLAY, 0);
        // Play resumes from the stored 4000 ms.
        assertEquals(4000, service.getPosition());
        // A finished item starts from the beginning next time, the last one too.
        elapse(LENGTH);
        // From 4000 ms, elapsing LENGTH reaches 34000, past the 30000 end, so track 0's stored
        // position resets to 0 and track 1 begins.
        assertEquals(0, cache.getInt(urls[0]));
        // Track 1 runs 30 s plus 10 ms, ends and stops under OFF, and its stored position is 0
        // too.
        elapse(LENGTH + 10);
        assertEquals(PlaybackState.Stopped, service.getState());
        assertEquals(0, cache.getInt(urls[1]));
    }

    @Test
    public void downloadedCopyIsPlayedFromTheCache() throws IOException {
        File copy = File.createTempFile("episode2", ".wav");
        // The copy needs its own media info, because the player is given its local path instead of
        // the URL.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(copy.getPath()), new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        AudioService service = started(AudioService.class, RepeatMode.OFF);
        // Together, a stored path and the loaded flag make the service choose the copy over the
        // URL.
        cache.putString(urls[1], copy.getPath());
        cache.putBoolean(urls[1], true);
        send(service, PLAY, 1);

        assertEquals(DataSource.toDataSource(copy.getPath()), shadowOf(playerOf(service).player).getDataSource());
        assertTrue(service.isPlayingFromCache());
        assertFalse(service.isStreaming());
        copy.delete();
    }

    @Test
    public void lostFocusPausesAndRegainedFocusResumes() {
        AudioService service = started(AudioService.class, RepeatMode.OFF);
        send(service, PLAY, 0);
        // A transient loss pauses playback, and the later gain restarts the same player.
        service.audioFocusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        service.audioFocusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        assertEquals(PlayerState.STARTED, playerOf(service).state);
    }

    @Test
    public void failingDataSourceBroadcastsAnError() {
        // addException makes setting this URL as the data source throw, so playing index 1 fails
        // at once.
        ShadowMediaPlayer.addException(DataSource.toDataSource(urls[1]), new IOException("unreachable"));
        AudioService service = started(AudioService.class, RepeatMode.OFF);
        send(service, PLAY, 1);

        assertEquals(PlaybackState.Stopped, service.getState());
        List<Intent> errors = broadcasts("com.mivorio.dev232445.app294309.broadcast.ERROR");
        assertEquals(app.getString(R.string.error_accessing_audio_file),
                errors.get(0).getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE"));
    }

    @Test
    public void soundboardPlayRestartsThePlayingSound() {
        SoundboardService service = started(SoundboardService.class, RepeatMode.OFF);
        send(service, service.getPlayAction(), 0);
        elapse(2000);
        assertEquals(2000, service.getPosition());

        // A second play while the sound is playing restarts it from 0 rather than leaving it
        // running.
        send(service, service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertEquals(0, service.getPosition());
        assertFalse(broadcasts("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED").isEmpty());
    }

    @Test
    public void liveStreamShowsTheSongOnAirAndIsTriedOnceMoreAfterAnError() throws Exception {
        int port;
        // This test runs its own host on a free loopback port and stops it in finally.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        Resources res = app.getResources();
        // The stream entry is found by its type name, so the test follows whatever index
        // Podcast6522's arrays give it.
        int index = Arrays.asList(res.getStringArray(R.array.Podcast6522_track_types)).indexOf("stream");
        String stream = res.getStringArray(R.array.Podcast6522_track_files)[index]
                .replace(":" + PodcastHost.DEFAULT_PORT + "/", ":" + port + "/");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        PodcastHost.start(port);
        try {
            AudioService service = started(AudioService.class, RepeatMode.OFF);
            // The playlist is replaced by one holding only the stream, with an empty description.
            service.setPlaylist(new PlaylistBuilder("Podcast6522/podcast_playlist_294309_232445_6522",
                    "com.mivorio.dev232445.app294309.Podcast6522_Episode").setCurrentIndex(0)
                    .addTracks(new String[] {stream}, new String[] {res.getStringArray(R.array.Podcast6522_track_titles)[index]},
                            new String[] {""}, new String[] {"stream"}).build());
            service.prepare();
            send(service, PLAY, 0);

            // The host's stats page names the song on air: it is the title now playing, and the
            // item is still the playlist's.
            await(() -> "Podcast 6522 live".equals(service.getNowPlayingText()));
            assertEquals("Podcast 6522 live", service.getNowPlayingText());
            assertEquals(0, service.getPlaylist().indexOf(service.getCurrentItem()));
            assertTrue(service.isPlaying());

            // The host reports the stream online: one retry, then the error is reported.
            shadowOf(playerOf(service).player).invokeErrorListener(1, 0);
            // await runs posted work until the retried field turns true, which lets the background
            // stream info lookup finish; the next 100 ms lets the restart run.
            await(() -> service.retried);
            elapse(100);
            assertTrue(service.isPlaying());
            // No error broadcast has been sent yet, because the retry handled the first failure.
            assertTrue(broadcasts("com.mivorio.dev232445.app294309.broadcast.ERROR").isEmpty());

            // A second error is not retried again and ends in the error broadcast.
            shadowOf(playerOf(service).player).invokeErrorListener(1, 0);
            await(() -> !broadcasts("com.mivorio.dev232445.app294309.broadcast.ERROR").isEmpty());
            assertEquals(PlaybackState.Stopped, service.getState());
            assertEquals(app.getString(R.string.error_accessing_audio_file),
                    broadcasts("com.mivorio.dev232445.app294309.broadcast.ERROR").get(0)
                            .getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE"));

            // A stream its host reports offline (status 0) says so.
            new StreamErrorCallback(service).onStreamInfo(new StreamInfo(0, 0, 0, 0, 0, 0, ""));
            // The offline message comes after the earlier access error, so it is the last one in
            // the list.
            List<Intent> errors = broadcasts("com.mivorio.dev232445.app294309.broadcast.ERROR");
            assertEquals(app.getString(R.string.shoutcast_stream_offline),
                    errors.get(errors.size() - 1).getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE"));
        } finally {
            PodcastHost.stop();
        }
    }

    /** Runs what background tasks post to the main thread until done (at most 10 s). */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // 400 rounds × 25 ms make the 10 s limit; on timeout it returns without failing, so the
        // assertion that follows reports the failure.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}

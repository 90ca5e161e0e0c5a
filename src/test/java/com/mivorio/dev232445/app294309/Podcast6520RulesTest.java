/*
 * Checks podcast 6520's list and episode screens against the services that ScreenServices binds.
 * setUp starts the list screen and takes the bound AudioCacheService. Tests set its per-URI state,
 * int and boolean entries directly to drive the context menu groups and row status texts. Other
 * tests send the broadcasts the services would send, then call ScreenServices.idle so the screen's
 * receivers run before the assertions.
 */
package com.mivorio.dev232445.app294309;

import static com.mivorio.dev232445.app294309.Podcast6520Test.HOST;
import static com.mivorio.dev232445.app294309.PodcastScreens.groups;
import static com.mivorio.dev232445.app294309.PodcastScreens.row;
import static com.mivorio.dev232445.app294309.PodcastScreens.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules of podcast 6520's screens that the jobs rest on: which context menu entries each
 * cache state offers, what a row shows for it, which service broadcasts a screen follows, and
 * how the repeat mode is kept.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast6520RulesTest {

    /**
     * Public because JUnit only applies a rule held in a public field.
     */
    @Rule
    public final ScreenServices services = new ScreenServices();

    private Podcast6520 screen;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        screen = services.start(Podcast6520.class).get();
        cache = services.bound(AudioCacheService.class);
    }

    /**
     * Entries by group: 11 download and play, 12 download, 13 cancel download, 14 stream,
     * 15 play, 18 rewind, 19 delete, 4 share.
     */
    @Test
    public void contextMenuEntriesFollowTheCacheState() {
        // Row 1 is this remote episode under HOST, while row 0 is the bundled asset, which only
        // plays and shares.
        final String uri = HOST + "episode1.wav";
        assertEquals(Arrays.asList(15, 4), groups(screen, 0)); // the bundled asset
        // With no cache entry, a remote episode offers download and play, download, stream and
        // share.
        assertEquals(Arrays.asList(11, 12, 14, 4), groups(screen, 1));
        cache.putState(uri, CacheState.QUEUED);
        assertEquals(Arrays.asList(14, 4), groups(screen, 1));
        cache.putState(uri, CacheState.DOWNLOADING);
        assertEquals(Arrays.asList(13, 4), groups(screen, 1));
        cache.putState(uri, CacheState.STREAMING);
        assertEquals(Arrays.asList(12, 4), groups(screen, 1));
        cache.putState(uri, CacheState.CANCELLED);
        // The int is a stored position in milliseconds; once it is set, rewind (18) joins what the
        // cancelled state offers.
        cache.putInt(uri, 5000);
        assertEquals(Arrays.asList(11, 12, 14, 18, 4), groups(screen, 1));
        cache.putBoolean(uri, true); // in the cache: played from there, or deleted
        assertEquals(Arrays.asList(15, 18, 19, 4), groups(screen, 1));
    }

    @Test
    public void rowsShowTheCacheStateAndWherePlaybackPaused() {
        final String uri = HOST + "episode1.wav";
        cache.putState(uri, CacheState.DOWNLOADING);
        assertEquals("Downloading", text(row(screen, 1), R.id.status));
        // 65000 ms is 65 s, shown as 1:05 alongside the PAUSED state. Row 2 has no entry, so its
        // status is empty.
        cache.putInt(uri, 65000);
        cache.putState(uri, CacheState.PAUSED);
        assertEquals("Paused at 1:05", text(row(screen, 1), R.id.status));
        assertEquals("", text(row(screen, 2), R.id.status));
    }

    @Test
    public void listFollowsOnlyTheServicesBroadcastsForItsOwnPlaylist() throws Exception {
        final AudioService audio = services.bound(AudioService.class);
        // While the audio service holds a playlist named another, the screen must ignore the error
        // and leave the title empty. Once the service holds screen.playlist, the same broadcast
        // must show its message.
        audio.setPlaylist(new PlaylistBuilder(screen).setName("another").build());
        final Intent error = new Intent("com.mivorio.dev232445.app294309.broadcast.ERROR")
                .putExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE", "Unreachable");
        screen.sendBroadcast(error);
        // Runs the queued receivers so the screen has handled the broadcast before the assertion.
        ScreenServices.idle();
        assertEquals("", text(screen, R.id.track_title));
        audio.setPlaylist(screen.playlist);
        screen.sendBroadcast(error);
        ScreenServices.idle();
        assertEquals("Unreachable", text(screen, R.id.track_title));
    }

    @Test
    public void repeatModeIsKeptByName() throws Exception {
        // The menu choice stores the enum name under REPEAT_MODE in the SoundBoardActivity
        // preferences.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(RepeatMode.ONE_TRACK, screen.playlist.getRepeatMode());
        assertEquals("ONE_TRACK", screen.getSharedPreferences("com.mivorio.dev232445.app294309.SoundBoardActivity", 0)
                .getString("REPEAT_MODE", null));
        // The repeat button moves on from the kept mode, and a reloaded playlist takes the kept mode.
        services.tap(screen, R.id.indicator_repeat_box);
        assertEquals(RepeatMode.ALL_TRACKS, screen.playlist.getRepeatMode());
        // Uses the same id as the shown playlist, so the screen takes it as its own, but sets no
        // repeat mode.
        final Playlist loaded = new PlaylistBuilder(screen).setName(screen.playlist.getId()).build();
        screen.sendBroadcast(new Intent("com.mivorio.dev232445.app294309.Podcast6520.PlaylistManager.broadcast.PLAYLIST_LOADED")
                .putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST", loaded));
        ScreenServices.idle();
        assertEquals(RepeatMode.ALL_TRACKS, screen.playlist.getRepeatMode());
        // Each tap moves one step on: ONE_TRACK, then ALL_TRACKS, then OFF.
        services.tap(screen, R.id.indicator_repeat_box);
        assertEquals(RepeatMode.OFF, screen.playlist.getRepeatMode());
    }

    @Test
    public void episodeScreenMovesWithTheServicesTrack() throws Exception {
        // Opens at index 1. After the broadcast with index 3 the screen reads 4 of 5, because the
        // text counts from one. Index 9 has no episode among the five.
        final Intent open = new Intent(screen, Podcast6520_Episode.class).putExtra("TRACK_INDEX", 1)
                .putExtra("PLAYLIST", screen.playlist);
        final Podcast6520_Episode episode = services.start(Podcast6520_Episode.class, open).get();
        final Intent changed = new Intent("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED");
        episode.sendBroadcast(changed.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", 3));
        ScreenServices.idle();
        assertEquals("Extra 1 of podcast 6520", text(episode, R.id.title_text));
        assertEquals("4 of 5", text(episode, R.id.track_text));
        // An index with no episode leaves the screen where it is.
        episode.sendBroadcast(changed.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", 9));
        ScreenServices.idle();
        assertEquals("4 of 5", text(episode, R.id.track_text));
    }
}

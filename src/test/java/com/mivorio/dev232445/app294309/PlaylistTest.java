/*
 * Tests the playlist model under Robolectric, mostly on the podcast6522 fixture, whose five
 * entries cover every track kind. They check manual building from resource arrays, a Parcel round
 * trip, expandability, and how advance and previous move the index under each repeat mode and play
 * order. They also check that shuffle covers every item, how builds fail or cancel, that a file
 * not holding a saved playlist is rejected, and which date formats DateParser accepts. Only the
 * build-failure test needs PodcastHost, and it stops the host in a finally block.
 */
package com.mivorio.dev232445.app294309;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * The rules of Playlist, AudioItem, PlaylistBuilder, PlaylistSerializer and DateParser that the
 * screens and playlist managers rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static final String PKG = "com.mivorio.dev232445.app294309.";

    /** Podcast6522 as its screen builds it before expanding: asset, 2 remote, playlist, stream. */
    private static Playlist podcast6522() {
        final Context context = RuntimeEnvironment.getApplication();
        // Under MANUAL expand mode the playlist entry stays a single item at index 3, so the tests
        // see five items, one per array element.
        return new PlaylistBuilder(context)
                .setName("Podcast6522/podcast_playlist_294309_232445_6522")
                .setResources(context, R.array.Podcast6522_track_files, R.array.Podcast6522_track_titles,
                        R.array.Podcast6522_track_descriptions, R.array.Podcast6522_track_types)
                .setExpandMode(ExpandMode.MANUAL)
                .setPlayOrder(PlayOrder.SEQUENTIAL)
                .setRepeatMode(RepeatMode.OFF)
                .setItemClass(PKG + "Podcast6522_Episode")
                .build();
    }

    @Test
    public void manualBuildKeepsTheArraysTracksAndTheirKinds() {
        final Playlist playlist = podcast6522();
        assertEquals(5, playlist.size());
        assertTrue(playlist.getItem(0).isAsset());
        assertFalse(playlist.getItem(0).isDownloadable());
        assertEquals("tone1.wav", playlist.getItem(0).getUri());
        assertTrue(playlist.getItem(1).isDownloadable());
        assertFalse(playlist.getItem(1).getTrackType().isLiveStream());
        assertEquals(StreamSource.PLAYLIST, playlist.getItem(3).getTrackType());
        assertTrue(playlist.getItem(4).getTrackType().isLiveStream());
        // -1 means no track is chosen yet, which is where a fresh build starts.
        assertEquals(-1, playlist.getCurrentIndex());
    }

    @Test
    public void parcelRoundTripKeepsItemsPositionAndModes() {
        final Playlist playlist = podcast6522();
        // Moves the position and every mode away from its built value, so the round trip proves
        // each one is written rather than defaulted.
        playlist.setCurrentIndex(2);
        playlist.setRepeatMode(RepeatMode.ALL_TRACKS);
        playlist.setPlayOrder(PlayOrder.SHUFFLE);
        playlist.setPlaybackState(PlaybackState.Paused);
        final Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(playlist, 0);
        // Rewinds before reading; otherwise readParcelable would start at the end of the data just
        // written.
        parcel.setDataPosition(0);
        final Playlist back = parcel.readParcelable(Playlist.class.getClassLoader());
        parcel.recycle();
        assertTrue(back.matches(playlist));
        assertEquals(PKG + "Podcast6522_Episode", back.getActivityClassName());
        assertEquals(playlist.size(), back.size());
        for (int i = 0; i < playlist.size(); i++) {
            assertTrue(back.getItem(i).isSameAs(playlist.getItem(i)));
            assertEquals(playlist.getItem(i).getTrackType(), back.getItem(i).getTrackType());
            assertEquals(playlist.getItem(i).getDescription(), back.getItem(i).getDescription());
        }
        assertEquals(2, back.getCurrentIndex());
        assertEquals(RepeatMode.ALL_TRACKS, back.getRepeatMode());
        assertEquals(PlayOrder.SHUFFLE, back.getPlayOrder());
        assertEquals(PlaybackState.Paused, back.getState());
    }

    @Test
    public void expandableOnlyWithAPlaylistEntry() {
        final Context context = RuntimeEnvironment.getApplication();
        // Per this test, 6520's types include a playlist entry and 6521's do not; note that types
        // come before files in the arguments.
        assertTrue(Playlist.isExpandable(context, R.array.Podcast6520_track_types, R.array.Podcast6520_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Podcast6521_track_types, R.array.Podcast6521_track_files));
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        final Playlist playlist = podcast6522();
        // Index 4 is the last of five. With repeat OFF, advance returns false and the index stays
        // put. With ALL_TRACKS it wraps to 0, and previous from 0 wraps back to 4.
        playlist.setCurrentIndex(4);
        assertFalse(playlist.advance(ExpandMode.MANUAL));
        assertEquals(4, playlist.getCurrentIndex());
        playlist.setRepeatMode(RepeatMode.ALL_TRACKS);
        assertTrue(playlist.advance(ExpandMode.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(4, playlist.getCurrentIndex());
        // ONE_TRACK holds the index only on AUTOMATIC advance: a MANUAL advance from 1 still moves
        // to 2.
        playlist.setRepeatMode(RepeatMode.ONE_TRACK);
        assertTrue(playlist.advance(ExpandMode.AUTOMATIC));
        assertEquals(4, playlist.getCurrentIndex());
        playlist.setCurrentIndex(1);
        assertTrue(playlist.advance(ExpandMode.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        // With ONE_TRACK, unlike ALL_TRACKS above, previous from 0 does not wrap.
        assertFalse(playlist.previous());
        // RANDOM must land on a different valid index every step, which with five items means one
        // of the other four; this is checked ten times.
        playlist.setPlayOrder(PlayOrder.RANDOM);
        for (int i = 0; i < 10; i++) {
            final int before = playlist.getCurrentIndex();
            assertTrue(playlist.advance(ExpandMode.MANUAL));
            assertTrue(playlist.isValidIndex(playlist.getCurrentIndex()));
            assertTrue(before != playlist.getCurrentIndex());
        }
    }

    @Test
    public void shufflePlaysEachItemOnceARound() {
        final Playlist playlist = podcast6522();
        playlist.setPlayOrder(PlayOrder.SHUFFLE);
        // Starting at 0, four MANUAL advances must each reach a new index, since Set.add returns
        // false on a repeat. A fifth AUTOMATIC advance with repeat OFF ends the round, while
        // ALL_TRACKS starts a new one.
        playlist.setCurrentIndex(0);
        final java.util.Set<Integer> seen = new java.util.HashSet<Integer>();
        seen.add(0);
        for (int i = 0; i < 4; i++) {
            assertTrue(playlist.advance(ExpandMode.MANUAL));
            assertTrue(seen.add(playlist.getCurrentIndex()));
        }
        assertFalse(playlist.advance(ExpandMode.AUTOMATIC));
        playlist.setRepeatMode(RepeatMode.ALL_TRACKS);
        assertTrue(playlist.advance(ExpandMode.AUTOMATIC));
    }

    @Test
    public void buildFailsWhenAListCannotBeFetched() throws Exception {
        PodcastHost.start(PodcastHost.DEFAULT_PORT);
        try {
            final PlaylistBuilder builder = new PlaylistBuilder("p", PKG + "Podcast6520_Episode")
                    .addTracks(new String[] { "http://localhost:18765/podcast6520/none.m3u" }, new String[] { "t" },
                            new String[] { "d" }, new String[] { "playlist" });
            // A failed fetch makes build return null while isCancelled stays false, which tells a
            // failure apart from a cancel.
            assertNull(builder.build());
            assertFalse(builder.isCancelled());
            // A new builder is pending; after cancel, build returns null and isCancelled turns
            // true.
            final PlaylistBuilder cancelled = new PlaylistBuilder("p", PKG + "Podcast6520_Episode");
            assertTrue(cancelled.isPending());
            cancelled.cancel();
            assertNull(cancelled.build());
            assertTrue(cancelled.isCancelled());
        } finally {
            PodcastHost.stop();
        }
    }

    @Test
    public void aFileThatIsNoSavedPlaylistFailsToLoad() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final FileOutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE);
        // An M3U header is a list in another format rather than a saved playlist, so load must
        // mark the serializer failed and not cancelled.
        out.write("#EXTM3U".getBytes("UTF-8"));
        out.close();
        final PlaylistSerializer serializer = new PlaylistSerializer();
        serializer.load(context, "broken.json");
        assertTrue(serializer.isFailed());
        assertFalse(serializer.isCancelled());
    }

    @Test
    public void datesOfFeedsAndArrays() {
        final Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // An RFC 822 date with offset +0000 is read back in UTC, so the hour is 14 whatever the
        // machine's zone.
        utc.setTime(DateParser.parse("Tue, 05 Mar 2013 14:30:00 +0000"));
        assertEquals(2013, utc.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, utc.get(Calendar.MONTH));
        assertEquals(14, utc.get(Calendar.HOUR_OF_DAY));
        // A bare date must equal midnight of that day parsed as a date-time without an offset.
        final Date day = DateParser.parse("2013-03-05");
        assertEquals(DateParser.parse("2013-03-05T00:00:00").getTime(), day.getTime());
        // Text that is not a date, or a date followed by more text, gives null instead of a
        // partial result.
        assertNull(DateParser.parse("yesterday"));
        assertNull(DateParser.parse("2013-03-05 and more"));
    }
}

/*
 * Collects tracks as rows of four strings. build turns each row into an AudioItem, expanding
 * PLAYLIST rows from the list they point to, and wraps the items in a Playlist with the configured
 * id, screen class, modes and index. A small status machine, changed only through the synchronized
 * moveTo, lets a cancel from another thread win over any later transition. The volatile connection
 * field lets cancel cut a fetch that is under way. Once cancelled, build returns null from then
 * on.
 */
package com.mivorio.dev232445.app294309;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a Playlist from the four track arrays of a podcast (files, titles, descriptions, types).
 * With ExpandMode.AUTOMATIC (the default) build() expands every "playlist" entry into the tracks
 * of the M3U list at its URL, fetched over HTTP, so it must run off the main thread; with MANUAL
 * the entries stay as they are, to be expanded later by the playlist manager. build() may be
 * cancelled from another thread.
 */
public final class PlaylistBuilder {

    /**
     * Rows of {file, title, description, type}, which build reads by index 0 to 3.
     */
    private final List<String[]> tracks = new ArrayList<String[]>();
    /**
     * Volatile so other threads can read it, and written only through moveTo.
     */
    private volatile TaskStatus state = TaskStatus.PENDING;
    /**
     * The connection of the fetch under way, or null, published so cancel can disconnect it from
     * another thread.
     */
    private volatile HttpURLConnection connection;
    private String id = "";
    private String activityClassName;
    private String title;
    private String description;
    private ExpandMode expandMode = ExpandMode.AUTOMATIC;
    private PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * -1 means no current item, and the value is passed to Playlist unchecked.
     */
    private int currentIndex = -1;

    /**
     * For a screen: name the playlist with setName and its episode screen with setItemClass.
     */
    public PlaylistBuilder(final Context context) {
        // The context is neither used nor kept.
        super();
    }

    /**
     * For a playlist manager: a new build of the playlist with this id shown by this episode screen.
     */
    public PlaylistBuilder(final String id, final String activityClassName) {
        this.id = id;
        this.activityClassName = activityClassName;
    }

    /**
     * The playlist's name is its id.
     */
    public PlaylistBuilder setName(final String name) {
        // Overwrites any id given to the two-argument constructor.
        id = name;
        return this;
    }

    public String getId() {
        return id;
    }

    /**
     * The class name of the episode screen that shows the items.
     */
    public PlaylistBuilder setItemClass(final String activityClassName) {
        this.activityClassName = activityClassName;
        return this;
    }

    public PlaylistBuilder setTitle(final String title) {
        this.title = title;
        return this;
    }

    public PlaylistBuilder setDescription(final String description) {
        this.description = description;
        return this;
    }

    public PlaylistBuilder setExpandMode(final ExpandMode expandMode) {
        this.expandMode = expandMode;
        return this;
    }

    public PlaylistBuilder setPlayOrder(final PlayOrder playOrder) {
        this.playOrder = playOrder;
        return this;
    }

    public PlaylistBuilder setRepeatMode(final RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        return this;
    }

    public PlaylistBuilder setCurrentIndex(final int currentIndex) {
        this.currentIndex = currentIndex;
        return this;
    }

    /**
     * Adds the tracks of the four string arrays with these resource ids.
     */
    public PlaylistBuilder setResources(final Context context, final int filesResId, final int titlesResId,
                                        final int descriptionsResId, final int typesResId) {
        final Resources resources = context.getResources();
        return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
    }

    /**
     * Adds one track per file; titles, descriptions and types are in step with files.
     */
    public PlaylistBuilder addTracks(final String[] files, final String[] titles, final String[] descriptions,
                                     final String[] types) {
        // Driven by files.length: a shorter titles, descriptions or types array throws
        // ArrayIndexOutOfBoundsException, and longer ones are cut off. Repeated calls add rows,
        // with no deduplication.
        for (int i = 0; i < files.length; i++) {
            tracks.add(new String[] { files[i], titles[i], descriptions[i], types[i] });
        }
        return this;
    }

    /**
     * The playlist, or null when the build was cancelled or an expandable entry could not be
     * fetched.
     */
    public Playlist build() {
        // Fails only once cancelled; from any other state, even DONE or ERROR, a new build starts
        // over all rows added so far.
        if (!moveTo(TaskStatus.RUNNING)) {
            return null;
        }
        final List<AudioItem> items = new ArrayList<AudioItem>();
        try {
            for (String[] track : tracks) {
                final StreamSource type = StreamSource.fromTrackType(track[3]);
                if (type == StreamSource.PLAYLIST && expandMode == ExpandMode.AUTOMATIC) {
                    // The row's title is not used for expanded tracks; each gets its title from
                    // the list, and all share the row's description.
                    expand(track[0], track[2], items);
                } else {
                    // A row that is not expanded, including a PLAYLIST row in MANUAL mode, becomes
                    // one item with duration 0.
                    items.add(newItem(track[0], track[1], track[2], type, 0));
                }
                // Checked after each row, so a cancel during or between fetches drops every item
                // built so far.
                if (isCancelled()) {
                    return null;
                }
            }
        } catch (IOException e) {
            // A cancel that disconnected the fetch may surface here as an IOException, in which
            // case moveTo fails and the state stays CANCELLED.
            moveTo(TaskStatus.ERROR);
            return null;
        }
        // A cancel that lands after the last row is still honoured here.
        if (!moveTo(TaskStatus.DONE)) {
            return null;
        }
        return new Playlist(id, activityClassName, title, description, items, currentIndex, repeatMode, playOrder);
    }

    /**
     * Reads the M3U list at url: each "#EXTINF:seconds,title" line names the track on the next
     * line. A track without one is titled by its URL.
     */
    private void expand(final String url, final String description, final List<AudioItem> items) throws IOException {
        // Published before the request goes out, so from here on a cancel can disconnect it.
        final HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        connection = conn;
        try {
            // Any status other than 200 aborts the whole build through IOException.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
            }
            final BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            String title = null;
            int duration = 0;
            String line;
            // isCancelled is checked before each line, so a cancel stops parsing at the next line
            // even while the stream is still open.
            while ((line = reader.readLine()) != null && !isCancelled()) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    final int comma = line.indexOf(',');
                    // The text between the 8-character "#EXTINF:" and the comma is the length:
                    // "#EXTINF:123.7,Intro" gives duration 123 and title "Intro", and -1 becomes
                    // 0.
                    final String seconds = comma < 0 ? line.substring(8) : line.substring(8, comma);
                    duration = Math.max(0, (int) Double.parseDouble(seconds.trim()));
                    title = comma < 0 ? null : line.substring(comma + 1).trim();
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    items.add(newItem(line, title != null ? title : line, description, StreamSource.URI, duration));
                    // Title and duration apply only to the next URL, so they are reset after each
                    // one.
                    title = null;
                    duration = 0;
                }
            }
        } finally {
            connection = null;
            conn.disconnect();
        }
    }

    private static AudioItem newItem(final String file, final String title, final String description,
                                     final StreamSource type, final int duration) {
        final AudioItemBuilder builder = new AudioItemBuilder();
        // The file string serves as both id and url.
        builder.id = file;
        builder.url = file;
        builder.title = title;
        builder.description = description;
        builder.type = type;
        builder.duration = duration;
        return builder.build();
    }

    /**
     * Stops a build from any thread; a fetch in progress is disconnected.
     */
    public void cancel() {
        // The status changes first, so any later check in build sees CANCELLED, and then a live
        // fetch is cut.
        moveTo(TaskStatus.CANCELLED);
        // Read once into a local because the worker may set the field to null at any moment.
        final HttpURLConnection conn = connection;
        if (conn != null) {
            conn.disconnect();
        }
    }

    /**
     * Once cancelled, the state stays cancelled.
     */
    private synchronized boolean moveTo(final TaskStatus next) {
        // Synchronized so DONE or ERROR can never overwrite CANCELLED: after cancel, build's
        // moveTo(DONE) returns false and build returns null.
        if (state == TaskStatus.CANCELLED) {
            return false;
        }
        state = next;
        return true;
    }

    public boolean isCancelled() {
        return state == TaskStatus.CANCELLED;
    }

    public boolean isRunning() {
        // True while build is working through the rows.
        return state == TaskStatus.RUNNING;
    }

    public boolean isPending() {
        return state == TaskStatus.PENDING;
    }
}

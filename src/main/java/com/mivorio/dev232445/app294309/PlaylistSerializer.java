/*
 * Persists one playlist as a JSON object in app-private storage and reads it back in two steps.
 * save() encodes the playlist's settings and every item with the current time, then replaces the
 * file. load() reads the whole file, parses it, keeps the parsed object and takes only the id and
 * timestamp from it. getPlaylist() later decodes the items and settings from that kept object, so
 * it must follow a load that parsed. Each run moves state from PENDING to RUNNING and then to DONE
 * or ERROR through finish, which leaves a CANCELLED set by another thread in place.
 */
package com.mivorio.dev232445.app294309;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Saves a playlist to a JSON file in the app's private storage with its id and the time of saving,
 * and loads it back: load() reads the id and timestamp, getPlaylist() then decodes the playlist.
 * The state may be set to CANCELLED from another thread.
 */
final class PlaylistSerializer {

    /**
     * Volatile so a CANCELLED written by another thread is seen at once by isCancelled and the
     * other state checks, without taking a lock.
     */
    volatile TaskStatus state = TaskStatus.PENDING;
    /** The id of the playlist saved or loaded. */
    String id;
    /** When the playlist was saved, in milliseconds since the epoch. */
    long timestamp;

    /**
     * Only the one-argument constructor sets it, and save() reads every value it writes from here.
     */
    private final Playlist playlist;
    /**
     * Kept by load() for getPlaylist(). It remains null until load() has parsed a file.
     */
    private JSONObject saved;

    PlaylistSerializer() {
        playlist = null;
    }

    PlaylistSerializer(final Playlist playlist) {
        this.playlist = playlist;
        // The id is copied at construction, so save() writes this value even if the playlist's id
        // changes later.
        id = playlist.getId();
    }

    /**
     * Reads the file. A missing file throws FileNotFoundException; content that is no saved
     * playlist leaves the serializer failed.
     */
    void load(final Context context, final String filename) throws IOException {
        // A cancelled serializer returns here without reading or throwing, unlike save(), so
        // callers learn of it only through the state.
        if (isCancelled()) {
            return;
        }
        state = TaskStatus.RUNNING;
        final InputStream in = context.openFileInput(filename);
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            // The file is copied in 8192-byte chunks until read returns -1, so the whole content
            // is in memory before parsing starts.
            final byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
        } catch (IOException e) {
            // The state is set to ERROR before rethrowing. The finally block closes the stream on
            // both paths.
            finish(TaskStatus.ERROR);
            throw e;
        } finally {
            in.close();
        }
        try {
            // Decoded as UTF-8, the charset save() encodes with. If id or timestamp is missing,
            // the JSONException ends the run in ERROR without an exception reaching the caller.
            saved = new JSONObject(bytes.toString("UTF-8"));
            id = saved.getString("id");
            timestamp = saved.getLong("timestamp");
            finish(TaskStatus.DONE);
        } catch (JSONException e) {
            finish(TaskStatus.ERROR);
        }
    }

    /**
     * The playlist that load() read.
     */
    Playlist getPlaylist(final Context context) throws IOException {
        try {
            // Every item key is required. A missing one throws JSONException, which is rethrown
            // below as IOException. An unknown type name makes StreamSource.valueOf throw
            // IllegalArgumentException, which is not caught here.
            final JSONArray array = saved.getJSONArray("items");
            final List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < array.length(); i++) {
                final JSONObject o = array.getJSONObject(i);
                final AudioItemBuilder builder = new AudioItemBuilder();
                builder.id = o.getString("id");
                builder.url = o.getString("url");
                builder.title = o.getString("title");
                builder.type = StreamSource.valueOf(o.getString("type"));
                builder.artist = o.getString("artist");
                builder.album = o.getString("album");
                builder.artwork = o.getString("artwork");
                builder.duration = o.getInt("duration");
                builder.description = o.getString("description");
                builder.date = o.getString("date");
                items.add(builder.build());
            }
            // activityClassName, title and description may be absent and then become null, while
            // currentIndex, repeatMode, playOrder and playbackState are required. The id is the
            // one load() read.
            final Playlist loaded = new Playlist(id, saved.optString("activityClassName", null),
                    saved.optString("title", null), saved.optString("description", null), items,
                    saved.getInt("currentIndex"), RepeatMode.valueOf(saved.getString("repeatMode")),
                    PlayOrder.valueOf(saved.getString("playOrder")));
            loaded.setPlaybackState(PlaybackState.valueOf(saved.getString("playbackState")));
            return loaded;
        } catch (JSONException e) {
            throw new IOException("Not a saved playlist: " + e.getMessage(), e);
        }
    }

    /**
     * Writes the playlist with the current time to the private file, replacing it.
     */
    void save(final Context context, final String filename) throws IOException {
        if (isCancelled()) {
            // Unlike load(), cancellation is reported by throwing, and no file is touched.
            throw new IOException("Saving cancelled: " + filename);
        }
        state = TaskStatus.RUNNING;
        final byte[] content;
        try {
            // The timestamp field is updated before encoding, so it holds the same time that goes
            // into the file.
            timestamp = System.currentTimeMillis();
            final JSONObject o = new JSONObject();
            o.put("id", id);
            o.put("timestamp", timestamp);
            o.put("activityClassName", playlist.getActivityClassName());
            o.put("title", playlist.getTitle());
            o.put("description", playlist.getDescription());
            o.put("currentIndex", playlist.getCurrentIndex());
            // Enums are stored by name() and decoded with valueOf, so renaming a constant makes
            // files written earlier unreadable.
            o.put("repeatMode", playlist.getRepeatMode().name());
            o.put("playOrder", playlist.getPlayOrder().name());
            o.put("playbackState", playlist.getState().name());
            final JSONArray array = new JSONArray();
            for (AudioItem item : playlist.getItems()) {
                final JSONObject i = new JSONObject();
                i.put("id", item.id);
                i.put("url", item.url);
                i.put("title", item.title);
                i.put("type", item.type.name());
                i.put("artist", item.artist);
                i.put("album", item.album);
                i.put("artwork", item.artwork);
                i.put("duration", item.duration);
                i.put("description", item.description);
                i.put("date", item.date);
                array.put(i);
            }
            o.put("items", array);
            // The document is fully encoded before the file is opened, so an encoding failure
            // leaves an existing file as it was.
            content = o.toString().getBytes("UTF-8");
        } catch (JSONException e) {
            finish(TaskStatus.ERROR);
            throw new IOException(e.getMessage(), e);
        }
        // MODE_PRIVATE keeps the file to this app and replaces any earlier content under that
        // name.
        final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(content);
        } catch (IOException e) {
            finish(TaskStatus.ERROR);
            throw e;
        } finally {
            out.close();
        }
        finish(TaskStatus.DONE);
    }

    /**
     * A state set to CANCELLED meanwhile stays.
     */
    private synchronized void finish(final TaskStatus end) {
        // Synchronized so the check and the write happen as one step against other finish calls.
        if (state != TaskStatus.CANCELLED) {
            state = end;
        }
    }

    boolean isCancelled() {
        return state == TaskStatus.CANCELLED;
    }

    boolean isFailed() {
        return state == TaskStatus.ERROR;
    }

    boolean isRunning() {
        return state == TaskStatus.RUNNING;
    }

    boolean isPending() {
        return state == TaskStatus.PENDING;
    }
}

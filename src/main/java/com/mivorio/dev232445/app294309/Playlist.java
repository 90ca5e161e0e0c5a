/*
 * Keeps its own copy of the items together with a mutable position, repeat mode, play order and
 * playback state, and works out the next or previous position without touching any player. advance
 * and previous change currentIndex only when they return true. A private set of played indices
 * drives SHUFFLE so that each item comes up once per round. Everything but that set travels
 * through Parcel, so an unparcelled copy starts a fresh shuffle round. No method is synchronized.
 */
package com.mivorio.dev232445.app294309;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * A podcast's episodes in order, with the playing position and how playback moves on. The id
 * names the playlist (e.g. "Podcast6520/podcast_playlist_294309_232445_6520"); the activity class
 * name is the episode screen that shows its items. Screens pass it in intents and bundles.
 */
public final class Playlist implements Parcelable {

    public static final Parcelable.Creator<Playlist> CREATOR = new PlaylistInfoCreator();

    /**
     * One generator shared by every playlist for RANDOM and SHUFFLE picks.
     */
    private static final Random RANDOM = new Random();

    /**
     * Also serves as the folder in getFolder and as the only key that matches compares.
     */
    private final String id;
    private final String activityClassName;
    private final String title;
    private final String description;
    private final List<AudioItem> items;
    /**
     * Is -1 or a valid index after setCurrentIndex, but the constructors store what they are given
     * unchecked.
     */
    private int currentIndex;
    private RepeatMode repeatMode;
    private PlayOrder playOrder;
    private PlaybackState playbackState;
    /** The items played since the list (re)started, for SHUFFLE. */
    private final Set<Integer> played = new HashSet<Integer>();

    /**
     * The items are copied, so later changes to the caller's list don't reach the playlist, and
     * every new playlist starts Stopped.
     */
    Playlist(final String id, final String activityClassName, final String title, final String description,
             final List<AudioItem> items, final int currentIndex, final RepeatMode repeatMode,
             final PlayOrder playOrder) {
        this.id = id;
        this.activityClassName = activityClassName;
        this.title = title;
        this.description = description;
        this.items = new ArrayList<AudioItem>(items);
        this.currentIndex = currentIndex;
        this.repeatMode = repeatMode;
        this.playOrder = playOrder;
        this.playbackState = PlaybackState.Stopped;
    }

    /**
     * Reads fields in exactly writeToParcel's order, so the two must change together; played
     * starts empty.
     */
    Playlist(final Parcel parcel, final byte unused) {
        id = parcel.readString();
        activityClassName = parcel.readString();
        title = parcel.readString();
        description = parcel.readString();
        items = parcel.createTypedArrayList(AudioItem.CREATOR);
        currentIndex = parcel.readInt();
        // valueOf throws IllegalArgumentException for a name that has no constant.
        repeatMode = RepeatMode.valueOf(parcel.readString());
        playOrder = PlayOrder.valueOf(parcel.readString());
        playbackState = PlaybackState.valueOf(parcel.readString());
    }

    /**
     * Whether the arrays name an expandable entry: a track of type "playlist" with a file (its URL).
     */
    public static boolean isExpandable(final Context context, final int typesResId, final int filesResId) {
        final Resources resources = context.getResources();
        final String[] types = resources.getStringArray(typesResId);
        final String[] files = resources.getStringArray(filesResId);
        // Walks both arrays in step up to the shorter length, so extra entries are ignored and
        // empty arrays give false.
        for (int i = 0; i < types.length && i < files.length; i++) {
            // A PLAYLIST entry whose file string has no characters does not count.
            if (StreamSource.fromTrackType(types[i]) == StreamSource.PLAYLIST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public String getId() {
        return id;
    }

    public String getActivityClassName() {
        return activityClassName;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The asset folder that the items' asset paths are relative to: the playlist's id, as the
     * screens name it.
     */
    public String getFolder() {
        return id;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(final int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * The item at index, or null when the index is out of range.
     */
    public AudioItem getItem(final int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * The uri of the item at index, or null when the index is out of range.
     */
    public String getUri(final int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.getUri() : null;
    }

    /**
     * -1 when no item is current.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index out of range makes no item current (-1).
     */
    public void setCurrentIndex(final int index) {
        // e.g. setCurrentIndex(5) on a 3-item list stores -1, as does any negative value.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(final int index) {
        // The -1 check makes isCurrentIndex(-1) false even when no item is current.
        return currentIndex != -1 && currentIndex == index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(final AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first item that isSameAs says matches wins, and the result is -1 when none does.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(final String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri never matches, and the first equal uri wins.
            if (items.get(i).getUri().equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same playlist: the same id, whatever its items and position.
     */
    public boolean matches(final Playlist other) {
        return other != null && id.equals(other.id);
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(final RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
    }

    public PlayOrder getPlayOrder() {
        return playOrder;
    }

    public void setPlayOrder(final PlayOrder playOrder) {
        this.playOrder = playOrder;
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public void setPlaybackState(final PlaybackState playbackState) {
        this.playbackState = playbackState;
    }

    /**
     * Moves to the next item and returns whether there is one. At the end of the track a single
     * repeated track stays (AUTOMATIC only); after the last item the list starts over when all
     * tracks repeat. RANDOM picks any other item; SHUFFLE picks one not played since the list
     * (re)started, and starts over like the last item does.
     */
    public boolean advance(final ExpandMode mode) {
        // An empty list never advances, whatever the modes are.
        if (items.isEmpty()) {
            return false;
        }
        // Repeat-one keeps the index only at a track's natural end. A MANUAL skip, or having no
        // current item, falls through and moves on.
        if (mode == ExpandMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        if (isValidIndex(currentIndex)) {
            // Recorded for every play order, though only SHUFFLE reads played.
            played.add(currentIndex);
        }
        int next;
        // Needs two items, so a one-item RANDOM list takes the sequential branch. RANDOM never
        // ends the list on its own.
        if (playOrder == PlayOrder.RANDOM && items.size() > 1) {
            // Draws from size-1 slots and then steps over the current index, so the current item
            // is never picked: with 4 items and current 1, draws 0, 1, 2 become 0, 2, 3.
            next = RANDOM.nextInt(items.size() - 1);
            if (next >= currentIndex && currentIndex != -1) {
                next++;
            }
        } else if (playOrder == PlayOrder.SHUFFLE) {
            List<Integer> left = notPlayed();
            // The round is over: stop unless all tracks repeat.
            if (left.isEmpty()) {
                if (repeatMode != RepeatMode.ALL_TRACKS) {
                    return false;
                }
                // The new round marks the track just played so it is not picked twice in a row; in
                // a one-item list nothing is left, so that item plays again.
                played.clear();
                played.add(currentIndex);
                left = notPlayed();
                if (left.isEmpty()) {
                    left.add(currentIndex);
                }
            }
            next = left.get(RANDOM.nextInt(left.size()));
        } else {
            // Sequential order, which also covers one-item RANDOM: from -1 this moves to 0.
            next = currentIndex + 1;
            if (next >= items.size()) {
                // Past the end, e.g. size 3 and current 2 gives next 3. It wraps to 0 only with
                // ALL_TRACKS; otherwise it returns false with currentIndex still 2.
                if (repeatMode != RepeatMode.ALL_TRACKS) {
                    return false;
                }
                next = 0;
            }
        }
        // Reached only when there is a next item, so every false return leaves currentIndex
        // unchanged.
        currentIndex = next;
        return true;
    }

    /**
     * The indices from 0 to size-1 that are not in played, in ascending order, rebuilt on each
     * call.
     */
    private List<Integer> notPlayed() {
        final List<Integer> left = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (!played.contains(i)) {
                left.add(i);
            }
        }
        return left;
    }

    /**
     * Moves to the item before the current one and returns whether there is one; from the first
     * item it goes to the last when all tracks repeat.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // Ignores play order and played. From -1, prev is -2, which counts as before the first
        // item.
        int prev = currentIndex - 1;
        if (prev < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            prev = items.size() - 1;
        }
        currentIndex = prev;
        return true;
    }

    List<AudioItem> getItems() {
        // The live list, not a copy, so changes made through it change the playlist.
        return items;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The order must match the Parcel constructor. Enums are written by name, and played is
        // left out.
        dest.writeString(id);
        dest.writeString(activityClassName);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeTypedList(items);
        dest.writeInt(currentIndex);
        dest.writeString(repeatMode.name());
        dest.writeString(playOrder.name());
        dest.writeString(playbackState.name());
    }
}

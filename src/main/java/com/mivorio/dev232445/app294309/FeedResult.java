package com.mivorio.dev232445.app294309;

import java.util.List;

/**
 * Mutable result holder with a completion flag, a single Playlist and an item list.
 */
public final class FeedResult {
    public boolean complete;
    public Playlist item;
    public List items;

}

/*
 * Serializable record of one cached URL: its file path, a position, a downloaded flag and a cache
 * state, with defaults for a URL the cache does not hold.
 */
package com.mivorio.dev232445.app294309;

import java.io.Serializable;

/**
 * The entry of one URL in the audio cache: the path of its file, a position (milliseconds), whether
 * the file is in the cache, and its state.
 */
public final class CacheItem implements Serializable {
	/**
	 * Kept fixed so stored entries stay readable after compatible changes to the class.
	 */
	private static final long serialVersionUID = 1L;

	String path = "";
	/**
	 * Starts at -1 until a position is stored.
	 */
	int position = -1;
	boolean cached;
	CacheState state = CacheState.NONE;

	/**
	 * An entry for a URL the cache does not hold
	 */
	public static CacheItem empty() {
		// Returns a new instance on each call, so a caller can change one entry without affecting
		// another.
		return new CacheItem();
	}

	public CacheState getState() {
		return state;
	}

	/**
	 * Whether the file of this entry has been downloaded into the cache
	 */
	public boolean isCached() {
		return cached;
	}
}

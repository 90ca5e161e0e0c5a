/*
 * Lists the states an audio cache item can be in, each tied to a string resource for display.
 */
package com.mivorio.dev232445.app294309;

import android.content.Context;

/**
 * The state of an item in the audio cache, as the cache service and the screens show it.
 */
public enum CacheState {
	NONE(R.string.cache_state_none),
	QUEUED(R.string.cache_state_queued),
	DOWNLOADING(R.string.cache_state_downloading),
	DOWNLOADED(R.string.cache_state_downloaded),
	READY(R.string.cache_state_ready),
	CANCELLED(R.string.cache_state_cancelled),
	ERROR(R.string.cache_state_error),
	STREAMING(R.string.cache_state_streaming),
	PLAYING(R.string.cache_state_playing),
	PAUSED(R.string.cache_state_paused),
	STOPPED(R.string.cache_state_stopped);

	/**
	 * A string resource id, resolved to text only when getLabel is called.
	 */
	private final int label;

	CacheState(int label) {
		this.label = label;
	}

	/**
	 * The text shown for this state
	 */
	public String getLabel(Context context) {
		// Looked up through the given context, so the text follows that context's current locale
		// and resources.
		return context.getString(label);
	}
}

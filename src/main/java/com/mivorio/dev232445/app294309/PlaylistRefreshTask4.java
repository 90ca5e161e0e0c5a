/*
 * Runs off the UI thread to bring each playlist item's entry in audioCacheService in line with the
 * file store and with the audio service's playback, then redraws the list if anything changed. It
 * is started by both service connections of Podcast6536 and reads the playlist and service fields
 * they set. doInBackground returns a Boolean that onPostExecute uses on the UI thread. With no
 * playlist or no cache service the run returns false and writes nothing.
 */
package com.mivorio.dev232445.app294309;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Background retrieval of items' cache status from disk.
 */
final class PlaylistRefreshTask4 extends AsyncTask {

	final Podcast6536 podcast;

	public PlaylistRefreshTask4(Podcast6536 activity) {
		podcast = activity;
	}

	@Override
	protected final Object doInBackground(Object[] parameters) {
		boolean hasChanged = false;

		if (podcast.playlist != null && podcast.audioCacheService != null) {
			// Storage is checked once per run; a change during the scan is seen only on the next
			// run.
			boolean writeable = StorageUtils.isExternalStorageAvailable();
			boolean readable = StorageUtils.isStorageReadable();

			if (podcast.audioService != null) {
				// When the service holds another playlist, current is AudioItem.empty(), and every
				// use of equiv is paired with related, so no item counts as current.
				boolean related = podcast.playlist.matches(podcast.audioService
						.getPlaylist());
				AudioItem current = related ? podcast.audioService
						.getCurrentItem() : AudioItem.empty();

				// Cancellation is checked before each item; states written before a cancel stay
				// written.
				for (int i = 0, c = podcast.playlist.size(); i < c
						&& !isCancelled(); i++) {

					AudioItem item = podcast.playlist.getItem(i);

					if (item != null) {
						String uri = item.getUri();
						boolean equiv = item.isSameAs(current);
						CacheItem cached;

						if (podcast.audioCacheService.contains(uri)) {
							cached = podcast.audioCacheService.getItem(uri);

							// Mark the item as no longer cached unless its
							// file can be confirmed.
							if (cached.isCached()
									&& !(writeable
											&& podcast
													.isCachedFileAvailable(
															uri))) {
								podcast.audioCacheService.putBoolean(
										uri, false);
								hasChanged = true;
							}

							CacheState state = cached.getState();

							// Queued entries start downloading once storage is readable, but live
							// streams are never downloaded.
							if (readable && state == CacheState.QUEUED) {
								if (item.isDownloadable() && !item.getTrackType().isLiveStream()) {
									podcast.audioCacheService.download(
											item.getUri(), false, false);
								}
							} else if ((state == CacheState.PLAYING 
							|| state == CacheState.STREAMING)
									&& (!related || !equiv)) {
								// Example: item 0 left PLAYING while the service is on item 1 is
								// reset to STOPPED.
								podcast.audioCacheService.putState(uri,
										CacheState.STOPPED);
								hasChanged = true;
							}
						}

						// Only the service's current item gets a live state, written even without
						// an existing cache entry; when the service is stopped, the item keeps its
						// stored state.
						if (related && equiv) {
							if (podcast.audioService.isPlaying()) {
								if (podcast.audioService.isStreaming()) {
									podcast.audioCacheService.putState(
											uri, CacheState.STREAMING);
									hasChanged = true;
								} else {
									podcast.audioCacheService.putState(
											uri, CacheState.PLAYING);
									hasChanged = true;
								}
							} else if (podcast.audioService.isPaused()) {
								podcast.audioCacheService.putState(uri,
										CacheState.PAUSED);
								hasChanged = true;
							}
						}
					}
				}
			} else {
				// Without the audio service only the cached flags are checked, and an entry stays
				// cached only while storage is writable and isCachedFileAvailable confirms it.
				for (int i = 0, c = podcast.playlist.size(); i < c
						&& !isCancelled(); i++) {

					AudioItem item = podcast.playlist.getItem(i);

					if (item != null) {
						String uri = item.getUri();
						CacheItem cached;

						if (podcast.audioCacheService.contains(uri)) {
							cached = podcast.audioCacheService
									.getItem(uri);

							if (cached.isCached()
									&& !(writeable
											&& podcast
													.isCachedFileAvailable(
															uri))) {
								podcast.audioCacheService.putBoolean(
										uri, false);
								hasChanged = true;
							}
						}
					}
				}
			}
		} else if (podcast.playlist != null) {
			// The cache service isn't connected yet.
			return new Boolean(hasChanged);
		} else {
			// There's no playlist yet.
			return new Boolean(hasChanged);
		}

		return new Boolean(hasChanged);
	}

	@Override
	protected final void onCancelled() {

	}

	@Override
	protected final void onPostExecute(Object result) {
		Boolean hasChanged = (Boolean) result;

		// The adapter redraws only for a run that finished uncancelled and changed some entry.
		if (!isCancelled() && hasChanged) {
			BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();

			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
}

/*
 * Runs off the UI thread to bring each playlist item's entry in audioCache in line with the file
 * store and with the audio service's playback, then redraws the list if anything changed.
 * doInBackground reads the playlist, audioCache and audioService fields it shares with the
 * Podcast6535 activity and returns a Boolean. onPostExecute uses that Boolean on the UI thread.
 * With no playlist or no cache the run returns false and changes nothing. Without the audio
 * service, only the cached flags are checked.
 */
package com.mivorio.dev232445.app294309;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Background retrieval of items' cache status from disk.
 */
final class CacheLoadTask extends AsyncTask {

	final Podcast6535 podcast;

	public CacheLoadTask(Podcast6535 activity) {
		podcast = activity;
	}

	@Override
	protected final Object doInBackground(Object[] parameters) {
		boolean hasChanged = false;

		if (podcast.playlist != null && podcast.audioCache != null) {
			// Storage is checked once per run, so a change during the scan shows up only on the
			// next run.
			boolean writeable = StorageUtils.isExternalStorageAvailable();
			boolean readable = StorageUtils.isStorageReadable();

			if (podcast.audioService != null) {
				// equiv is only acted on together with related, so when the service holds another
				// playlist no item is treated as the current one.
				boolean related = podcast.playlist.matches(podcast.audioService
						.getPlaylist());
				AudioItem current = related ? podcast.audioService
						.getCurrentItem() : AudioItem.empty();

				// isCancelled is checked before each item, so a cancel stops the scan between
				// items and leaves earlier changes written.
				for (int i = 0, c = podcast.playlist.size(); i < c
						&& !isCancelled(); i++) {

					AudioItem item = podcast.playlist.getItem(i);

					if (item != null) {
						String uri = item.getUri();
						boolean equiv = item.isSameAs(current);
						CacheItem cached;
						CacheState state;

						if (podcast.audioCache.contains(uri)) {
							cached = podcast.audioCache.getItem(uri);

							// An entry stays marked cached only while storage is writable and
							// isFileCached confirms it; in any other case the flag is cleared.
							if (cached.isCached()
									&& !(writeable
											&& Podcast6535
													.isFileCached(podcast,
															uri))) {
								podcast.audioCache.putBoolean(uri, false);
								hasChanged = true;
							}

							state = cached.getState();

							// Queued entries start downloading once storage is readable, but items
							// that are live streams are never downloaded.
							if (readable && state == CacheState.QUEUED) {
								if (item.isDownloadable() && !item.getTrackType().isLiveStream()) {
									podcast.audioCache.download(item.getUri(), false, false);
								}
							} else if ((state == CacheState.PLAYING ||
									state == CacheState.STREAMING)
									&& (!related || !equiv)) {
								// Example: if item 2 is marked STREAMING but the service is now on
								// item 3, item 2 is reset to STOPPED.
								podcast.audioCache.putState(uri,
										CacheState.STOPPED);
								hasChanged = true;
							}
						}

						// The current item's live state is written even when it had no cache
						// entry; if the service is neither playing nor paused, nothing is written.
						if (related && equiv) {
							if (podcast.audioService.isPlaying()) {
								if (podcast.audioService.isStreaming()) {
									podcast.audioCache.putState(uri,
											CacheState.STREAMING);
									hasChanged = true;
								} else {
									podcast.audioCache.putState(uri,
											CacheState.PLAYING);
									hasChanged = true;
								}
							} else if (podcast.audioService.isPaused()) {
								podcast.audioCache.putState(uri,
										CacheState.PAUSED);
								hasChanged = true;
							}
						}
					}
				}
			} else {
				for (int i = 0, c = podcast.playlist.size(); i < c
						&& !isCancelled(); i++) {

					AudioItem item = podcast.playlist.getItem(i);

					if (item != null) {
						String uri = item.getUri();
						CacheItem cached;

						if (podcast.audioCache.contains(uri)) {
							cached = podcast.audioCache.getItem(uri);

							if (cached.isCached()
									&& !(writeable && Podcast6535
											.isFileCached(podcast, uri))) {
								podcast.audioCache.putBoolean(uri, false);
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

		// A cancelled run skips the redraw, and a run that changed nothing avoids one.
		if (!isCancelled() && hasChanged) {
			BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();

			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
}

/*
 * Reconciles each playlist item's cache entry with the audio service in the background and reports
 * whether any entry changed, so the list can be refreshed on the UI thread. Without an audio
 * service it only writes false for cached, unprotected entries. With a service it also starts
 * queued downloads, stops stale playing or streaming entries and marks the current item's live
 * state. The loops check cancellation between items.
 */
package com.mivorio.dev232445.app294309;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class PodcastCacheSyncTask extends AsyncTask<Object, Void, Object> {
	final Podcast6538 podcast;

	public PodcastCacheSyncTask(Podcast6538 podcast) {
		super();
		this.podcast = podcast;
	}

	@Override
	protected Object doInBackground(Object... args) {
		boolean refreshLists = false;

		if (podcast.playlist == null || podcast.audioCacheService == null) {
			if (podcast.playlist != null) {
				AudioCacheService service = podcast.audioCacheService;
			}
		}
		else {
			// Both protection from cleanup and starting queued downloads depend on external
			// storage being available.
			boolean cleanup = StorageUtils.isExternalStorageAvailable();
			boolean download = StorageUtils.isExternalStorageAvailable();

			if (podcast.audioService == null) {
				int size = podcast.playlist.size();
				for (int index = 0; index < size && !isCancelled(); index++) {
					AudioItem item = podcast.playlist.getItem(index);
					if (item != null) {
						String id = item.getId();
						if (podcast.audioCacheService.contains(id)) {
							CacheItem cacheItem = podcast.audioCacheService.getItem(id);
							if (cacheItem.isCached()) {
								// Protected ids keep their entry only while external storage is
								// available; without it, every cached entry is reset.
								boolean protect = cleanup && podcast.isProtected(id);
								if (!protect) {
									podcast.audioCacheService.putBoolean(id, false);
									refreshLists = true;
								}
							}
						}
					}
				}
			}
			else {
				boolean current = podcast.playlist.matches(podcast.audioService.getPlaylist());
				// When the service holds a different playlist, current is false, so every playing
				// or streaming entry is stopped and no item gets a live state.
				AudioItem currentItem = current ? podcast.audioService.getCurrentItem() : AudioItem.empty();

				int size = podcast.playlist.size();
				for (int index = 0; index < size && !isCancelled(); index++) {
					AudioItem item = podcast.playlist.getItem(index);
					if (item != null) {
						String id = item.getId();
						boolean same = item.isSameAs(currentItem);

						if (podcast.audioCacheService.contains(id)) {
							CacheItem cacheItem = podcast.audioCacheService.getItem(id);
							if (cacheItem.isCached()) {
								boolean protect = cleanup && podcast.isProtected(id);
								if (!protect) {
									podcast.audioCacheService.putBoolean(id, false);
									refreshLists = true;
								}
							}

							CacheState state = cacheItem.getState();
							// Queued entries download only with auto-download on and when the item
							// is downloadable and not a live stream.
							if (download && state == CacheState.QUEUED) {
								if (item.isDownloadable() && !item.getTrackType().isLiveStream()) {
									podcast.audioCacheService.download(item.getId(), false, false);
								}
							}
							else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
								// An entry still marked playing or streaming is stopped unless it
								// is the item the service is on.
								if (!current || !same) {
									podcast.audioCacheService.putState(id, CacheState.STOPPED);
									refreshLists = true;
								}
							}
						}

						// Example: if the service is streaming the item at index 2, that id
						// becomes STREAMING; if paused, it becomes PAUSED; if stopped, it is left
						// unchanged.
						if (current && same) {
							if (podcast.audioService.isPlaying()) {
								if (podcast.audioService.isStreaming()) {
									podcast.audioCacheService.putState(id, CacheState.STREAMING);
									refreshLists = true;
								}
								else {
									podcast.audioCacheService.putState(id, CacheState.PLAYING);
									refreshLists = true;
								}
							}
							else if (podcast.audioService.isPaused()) {
								podcast.audioCacheService.putState(id, CacheState.PAUSED);
								refreshLists = true;
							}
						}
					}
				}
			}
		}

		return new Boolean(refreshLists);
	}

	@Override
	protected void onPostExecute(Object value) {
		Boolean refreshLists = (Boolean) value;
		// The adapter is refreshed only when something changed and the task was not cancelled.
		if (!isCancelled() && refreshLists) {
			BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected void onCancelled() {
	}
}

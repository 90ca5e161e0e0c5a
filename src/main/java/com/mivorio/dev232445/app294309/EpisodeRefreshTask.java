/*
 * Runs off the main thread to reconcile the episode list's cache records with storage and with
 * live playback, then refreshes the list adapter on the main thread if any record changed. For
 * each playlist item it clears the cached flag when the file cannot be confirmed and starts queued
 * downloads. It also resets stale PLAYING or STREAMING states to STOPPED and writes the live state
 * for the item being played. Without an audio service only the cached-flag check runs.
 */
package com.mivorio.dev232445.app294309;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class EpisodeRefreshTask extends AsyncTask<Object, Object, Object> {

    final Podcast6532 podcast;

    public EpisodeRefreshTask(Podcast6532 podcast) {
        super();
        this.podcast = podcast;
    }

    @Override
    protected final Object doInBackground(Object[] objects) {
        boolean update = false;
        // With no playlist or no cache service the task does nothing and reports no change.
        if ((podcast.playlist != null) && (podcast.audioCacheService != null)) {
            final boolean clean = StorageUtils.isStorageReadable();
            final boolean download = StorageUtils.isExternalStorageAvailable();
            if (podcast.audioService != null) {
                // When the service plays another playlist, playing is false, so every PLAYING or
                // STREAMING record in this list is reset to STOPPED and no live state is written.
                final boolean playing = podcast.playlist.matches(podcast.audioService.getPlaylist());
                final AudioItem current = (playing) ?
                                podcast.audioService.getCurrentItem() :
                                AudioItem.empty();

                final int itemCount = podcast.playlist.size();
                // Cancellation is checked before each item, so a cancelled task stops early and
                // onPostExecute then skips the refresh.
                for (int i = 0; (i < itemCount) && (!isCancelled()); i++) {
                    AudioItem item = podcast.playlist.getItem(i);
                    if (item != null) {
                        String itemId = item.getId();
                        boolean isCurrent = item.isSameAs(current);
                        if (podcast.audioCacheService.contains(itemId)) {
                            CacheItem cacheItem = podcast.audioCacheService.getItem(itemId);
                            if (cacheItem.isCached()) {
                                // The cached flag is cleared when storage is unreadable or
                                // isDownloaded fails; with storage unreadable, every cached item
                                // in the list is cleared.
                                boolean active = (clean) && (podcast.isDownloaded(itemId));
                                if (!active) {
                                    podcast.audioCacheService.putBoolean(itemId, false);
                                    update = true;
                                }
                            }

                            CacheState cacheState = cacheItem.getState();
                            // A queued item starts downloading only when external storage is
                            // available and the item is downloadable and not a live stream;
                            // starting a download does not set update.
                            if ((download) && (cacheState == CacheState.QUEUED)) {
                                if ((item.isDownloadable()) && (!item.getTrackType().isLiveStream())) {
                                    podcast.audioCacheService.download(item.getId(), false, false);
                                }
                            } else if ((cacheState == CacheState.PLAYING) || (cacheState == CacheState.STREAMING)) {
                                // A record left PLAYING or STREAMING is stopped unless it belongs
                                // to the item this playlist is now playing.
                                if ((!playing) || (!isCurrent)) {
                                    podcast.audioCacheService.putState(itemId, CacheState.STOPPED);
                                    update = true;
                                }
                            }
                        }
                        // This runs whether or not the cache holds a record for the item.
                        if ((playing) && (isCurrent)) {
                            // Playing gives STREAMING or PLAYING depending on isStreaming, paused
                            // gives PAUSED, and any other service state writes nothing.
                            if (podcast.audioService.isPlaying()) {
                                if (podcast.audioService.isStreaming()) {
                                    podcast.audioCacheService.putState(itemId, CacheState.STREAMING);
                                    update = true;
                                } else {
                                    podcast.audioCacheService.putState(itemId, CacheState.PLAYING);
                                    update = true;
                                }
                            } else if (podcast.audioService.isPaused()) {
                                podcast.audioCacheService.putState(itemId, CacheState.PAUSED);
                                update = true;
                            }
                        }
                    }
                }
            } else {
                // Without an audio service no states are touched and no downloads start; only the
                // cached flags are checked.
                final int itemCount = podcast.playlist.size();
                for (int i = 0; (i < itemCount) && (!isCancelled()); i++) {
                    AudioItem item = podcast.playlist.getItem(i);
                    if (item != null) {
                        String itemId = item.getId();
                        if (podcast.audioCacheService.contains(itemId)) {
                            CacheItem cacheItem = podcast.audioCacheService.getItem(itemId);
                            if (cacheItem.isCached()) {
                                boolean active = (clean) && (podcast.isDownloaded(itemId));
                                if (!active) {
                                    podcast.audioCacheService.putBoolean(itemId, false);
                                    update = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return new Boolean(update);
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean value = (Boolean) result;
        // The result is the Boolean built in doInBackground; a cancelled task or an unchanged list
        // skips the adapter refresh.
        if ((!isCancelled()) && (value.booleanValue()))  {
            BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected final void onCancelled() {
    }

}

/*
 * Background pass over the podcast's playlist that brings each entry's cache record into line with
 * the files on storage and with the audio service, then refreshes the list if anything changed.
 * Without an audio service, the pass only clears cached flags for files no longer found. With a
 * service, it also starts downloads for queued entries and resets stale STREAMING or PLAYING
 * states to STOPPED. It then marks the item the service is on as STREAMING, PLAYING or PAUSED.
 * Both loops stop early on cancellation, and onPostExecute then skips the refresh.
 */
package com.mivorio.dev232445.app294309;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheCleanupTask extends AsyncTask<Object, AudioItem, Boolean> {

    final Podcast6520 podcast;

    public CacheCleanupTask(Podcast6520 podcast) {
        this.podcast = podcast;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Boolean doInBackground(Object... parameters) {
        // Becomes true after any write to the cache service, and it decides whether onPostExecute
        // notifies the adapter.
        boolean updated = false;

        // Returns false without any work when either the playlist or the cache service is missing.
        if (podcast.playlist == null || podcast.audioCacheService == null) {
            return updated;
        }

        final boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
        final boolean storageWritable = StorageUtils.isExternalStorageAvailable();

        if (podcast.audioService == null) {
            int count = podcast.playlist.size();
            for (int i = 0; i < count; i++) {
                if (isCancelled()) break;

                AudioItem item = podcast.playlist.getItem(i);
                if (item == null) continue;

                final String uri = item.getId();
                if (podcast.audioCacheService.contains(uri)) {
                    CacheItem cacheItem = podcast.audioCacheService.getItem(uri);
                    if (cacheItem.isCached()) {
                        // A cached flag is kept only when storage is available and isFileCached
                        // still finds the file; otherwise the flag is written as false.
                        boolean protect = storageAvailable && podcast.isFileCached(uri);
                        if (!protect) {
                            podcast.audioCacheService.putBoolean(uri, false);
                            updated = true;
                        }
                    }
                }
            }
            return updated;
        }

        // When the podcast's playlist does not match the service's, each item is compared against
        // AudioItem.empty() instead of the service's current item.
        boolean playingPlaylist = podcast.playlist.matches(podcast.audioService.getPlaylist());
        AudioItem playingItem = playingPlaylist ? podcast.audioService.getCurrentItem() : AudioItem.empty();

        int count = podcast.playlist.size();
        for (int i = 0; i < count; i++) {
            if (isCancelled()) break;

            AudioItem item = podcast.playlist.getItem(i);
            if (item == null) continue;

            final String uri = item.getId();
            final boolean playing = item.isSameAs(playingItem);

            if (podcast.audioCacheService.contains(uri)) {
                CacheItem cacheItem = podcast.audioCacheService.getItem(uri);
                CacheState state;

                if (cacheItem.isCached()) {
                    boolean protect = storageAvailable && podcast.isFileCached(uri);
                    if (!protect) {
                        podcast.audioCacheService.putBoolean(uri, false);
                        updated = true;
                    }
                }

                state = cacheItem.getState();
                // Queued entries are downloaded only if they are downloadable and not live
                // streams. A STREAMING or PLAYING entry is reset to STOPPED unless it is the
                // service's current item.
                if (storageWritable && state == CacheState.QUEUED) {
                    if (item.isDownloadable() && !item.getTrackType().isLiveStream()) {
                        podcast.audioCacheService.download(item.getId(), false, false);
                    }
                } else if (state == CacheState.STREAMING || state == CacheState.PLAYING) {
                    if (!playingPlaylist || !playing) {
                        podcast.audioCacheService.putState(uri, CacheState.STOPPED);
                        updated = true;
                    }
                }
            }

            // Runs whether or not the cache service already contained the uri, and it comes after
            // the reset above, so the current item ends with the live state.
            if (playingPlaylist && playing) {
                if (podcast.audioService.isPlaying()) {
                    if (podcast.audioService.isStreaming()) {
                        podcast.audioCacheService.putState(uri, CacheState.STREAMING);
                        updated = true;
                    } else {
                        podcast.audioCacheService.putState(uri, CacheState.PLAYING);
                        updated = true;
                    }
                } else if (podcast.audioService.isPaused()) {
                    podcast.audioCacheService.putState(uri, CacheState.PAUSED);
                    updated = true;
                }
            }
        }

        return updated;
    }

    @Override
    protected final void onPostExecute(Boolean result) {
        // A cancelled task or a false result (nothing written) leaves the list alone; otherwise
        // the adapter is notified on the UI thread, where AsyncTask runs onPostExecute.
        if (isCancelled() || !result) return;

        BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}

/*
 * Background pass that reconciles the cache service's per-item records with the playlist and the
 * playback service. For each playlist item with a record, putBoolean(key, false) runs when
 * isCached is true and either external storage is unavailable or the file is missing. With a
 * playback service present, queued items are downloaded, stale playing or streaming states become
 * stopped, and the current item gets the service's playing, streaming or paused state.
 * doInBackground reports whether anything was written, and onPostExecute then refreshes the list
 * adapter.
 */
package com.mivorio.dev232445.app294309;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class PodcastCacheRefreshTask extends AsyncTask {
    final Podcast6528 podcast;

    public PodcastCacheRefreshTask(Podcast6528 podcast) {
        this.podcast = podcast;
    }

    @Override public void onCancelled() {
    }

    @Override public Object doInBackground(Object[] params) {
        boolean changed = false;
        // With no playlist or no cache service, nothing is checked and false is returned.
        if (podcast.playlist != null && podcast.audioCacheService != null) {
            boolean cleanup = StorageUtils.isExternalStorageAvailable();
            boolean autoDl = StorageUtils.isExternalStorageAvailable();
            if (podcast.audioService != null) {
                boolean activePlaylist = podcast.playlist.matches(podcast.audioService.getPlaylist());
                // When the service plays another playlist, items are compared against
                // AudioItem.empty(), and activePlaylist being false already blocks the
                // current-item branch below.
                AudioItem activeItem = activePlaylist ? podcast.audioService.getCurrentItem() : AudioItem.empty();
                // isCancelled is checked before each item, so a cancel stops the loop between
                // items.
                for (int i = 0, n = podcast.playlist.size(); i < n && !isCancelled(); i++) {
                    AudioItem item = podcast.playlist.getItem(i);
                    if (item == null) continue;
                    String key = item.getId();
                    boolean currentItem = item.isSameAs(activeItem);
                    if (podcast.audioCacheService.contains(key)) {
                        CacheItem ci = podcast.audioCacheService.getItem(key);
                        if (ci.isCached() && (!cleanup || !podcast.hasCachedFile(key))) {
                            podcast.audioCacheService.putBoolean(key, false);
                            changed = true;
                        }
                        CacheState st = ci.getState();
                        if (autoDl && st == CacheState.QUEUED) {
                            // Only downloadable items that are not live streams are downloaded,
                            // with both flags passed as false.
                            if (item.isDownloadable() && !item.getTrackType().isLiveStream()) {
                                podcast.audioCacheService.download(item.getId(), false, false);
                            }
                        } else if ((st == CacheState.PLAYING || st == CacheState.STREAMING)
                                && (!activePlaylist || !currentItem)) {
                            podcast.audioCacheService.putState(key, CacheState.STOPPED);
                            changed = true;
                        }
                    }
                    // Runs even for items without a cache record, so the current item's state is
                    // written anyway; a service that is neither playing nor paused writes nothing
                    // here.
                    if (activePlaylist && currentItem) {
                        if (podcast.audioService.isPlaying()) {
                            if (podcast.audioService.isStreaming()) {
                                podcast.audioCacheService.putState(key, CacheState.STREAMING);
                                changed = true;
                            } else {
                                podcast.audioCacheService.putState(key, CacheState.PLAYING);
                                changed = true;
                            }
                        } else if (podcast.audioService.isPaused()) {
                            podcast.audioCacheService.putState(key, CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else {
                // Without a playback service only the isCached check runs, and states are left
                // untouched.
                for (int i = 0, n = podcast.playlist.size(); i < n && !isCancelled(); i++) {
                    AudioItem item = podcast.playlist.getItem(i);
                    if (item == null) continue;
                    String key = item.getId();
                    if (podcast.audioCacheService.contains(key)) {
                        CacheItem ci = podcast.audioCacheService.getItem(key);
                        if (ci.isCached() && (!cleanup || !podcast.hasCachedFile(key))) {
                            podcast.audioCacheService.putBoolean(key, false);
                            changed = true;
                        }
                    }
                }
            }
        }
        return new Boolean(changed);
    }

    @Override public void onPostExecute(Object result) {
        boolean changed = (Boolean) result;
        // A cancelled task or a pass with no writes skips the adapter refresh.
        if (!isCancelled() && changed) {
            BaseAdapter pa = (BaseAdapter) podcast.getListAdapter();
            if (pa != null) pa.notifyDataSetChanged();
        }
    }
}

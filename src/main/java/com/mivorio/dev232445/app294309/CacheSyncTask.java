/*
 * Reconciles each playlist item's stored cache record with storage and with the player, off the UI
 * thread, and has the list adapter redraw when anything was written. It reads the podcast's
 * playlist, audioService and audioCacheService fields directly, so both connection callbacks start
 * it once their service is set. With no player bound, only saved flags are checked. With a player,
 * queued items are downloaded, stale playing or streaming states become STOPPED, and the current
 * item gets PLAYING, STREAMING or PAUSED. The loop stops early once the task is cancelled.
 */
package com.mivorio.dev232445.app294309;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask
        extends AsyncTask {
    final Podcast6527 podcast;

    public CacheSyncTask(Podcast6527 podcast) {
        this.podcast = podcast;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        boolean changed = false;
        if (this.podcast.playlist != null) {
            AudioCacheService localAudioCacheService = this.podcast.audioCacheService;
        }
        // Returns false without writing anything when either the playlist or the cache service is
        // missing.
        if ((this.podcast.playlist != null) && (this.podcast.audioCacheService != null)) {
            // Both flags come from the same external storage check, so caching and queueing are on
            // or off together.
            boolean cacheenabled = StorageUtils.isExternalStorageAvailable();
            boolean queueenabled = StorageUtils.isExternalStorageAvailable();
            if (this.podcast.audioService != null) {
                // An item here can be the current one only when the player's playlist is part of
                // this playlist. Otherwise items are compared against AudioItem.empty().
                boolean isactive = this.podcast.playlist.matches(this.podcast.audioService.getPlaylist());
                AudioItem currentitem;
                if (isactive) {
                    currentitem = this.podcast.audioService.getCurrentItem();
                } else {
                    currentitem = AudioItem.empty();
                }
                int count = this.podcast.playlist.size();
                // The count is read once, so items added during the run are not visited;
                // cancellation is checked before each item.
                for (int index = 0; (index < count) && (!isCancelled()); index++) {
                    AudioItem item = this.podcast.playlist.getItem(index);
                    if (item != null) {
                        String id = item.getId();
                        // Example: when the playlists match and the player's current item is item
                        // 2, ismatch is true only for item 2, which then gets the player's state
                        // below.
                        boolean ismatch = item.isSameAs(currentitem);
                        if (this.podcast.audioCacheService.contains(id)) {
                            CacheItem cache = this.podcast.audioCacheService.getItem(id);
                            // A saved item loses its saved flag when caching is off or when its
                            // downloaded file is gone.
                            if ((cache.isCached()) && ((!cacheenabled) || (!this.podcast.hasCachedFile(id)))) {
                                this.podcast.audioCacheService.putBoolean(id, false);
                                changed = true;
                            }
                            CacheState state = cache.getState();
                            // A queued item is downloaded only while the queue is enabled and it is
                            // not a live stream. Starting a download does not set changed.
                            if ((queueenabled) && (state == CacheState.QUEUED)) {
                                if ((item.isDownloadable()) && (!item.getTrackType().isLiveStream())) {
                                    this.podcast.audioCacheService.download(item.getId(), false, false);
                                }
                            } else if (((state == CacheState.PLAYING) || (state == CacheState.STREAMING)) && ((!isactive) || (!ismatch))) {
                                this.podcast.audioCacheService.putState(id, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // This runs whether or not contains(id) was true, so putState is called
                        // for the current item even without an earlier cache record.
                        if ((isactive) && (ismatch)) {
                            if (this.podcast.audioService.isPlaying()) {
                                if (this.podcast.audioService.isStreaming()) {
                                    this.podcast.audioCacheService.putState(id, CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    this.podcast.audioCacheService.putState(id, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (this.podcast.audioService.isPaused()) {
                                this.podcast.audioCacheService.putState(id, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Without a player only the saved flag is reconciled; states and downloads are not
                // touched.
                int count = this.podcast.playlist.size();
                for (int index = 0; (index < count) && (!isCancelled()); index++) {
                    AudioItem item = this.podcast.playlist.getItem(index);
                    if (item != null) {
                        String id = item.getId();
                        if ((this.podcast.audioCacheService.contains(id)) && (this.podcast.audioCacheService.getItem(id).isCached()) && ((!cacheenabled) || (!this.podcast.hasCachedFile(id)))) {
                            this.podcast.audioCacheService.putBoolean(id, false);
                            changed = true;
                        }
                    }
                }
            }
        }
        // onPostExecute casts this Boolean to decide whether to redraw.
        return new Boolean(changed);

    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
        // AsyncTask calls onCancelled instead of this method for a cancelled task, and onCancelled
        // does nothing, so a cancelled run never redraws.
        if ((!isCancelled()) && ((Boolean) result).booleanValue()) {
            BaseAdapter adapter = (BaseAdapter) this.podcast.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}

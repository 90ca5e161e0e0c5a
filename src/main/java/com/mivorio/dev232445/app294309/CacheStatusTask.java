/*
 * Walks the screen's playlist off the main thread, bringing the cache service's records in line
 * with storage and the player, then redraws the list if anything changed. Entries marked cached
 * whose storage is unavailable or whose item is not downloaded are unmarked. With a player bound,
 * queued entries are sent to download, stale PLAYING or STREAMING states become STOPPED, and the
 * player's current item gets its live state. The Boolean result is read by onPostExecute.
 */
package com.mivorio.dev232445.app294309;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/* Brings the cache flags and states of the playlist items in line with the player. */
final class CacheStatusTask extends AsyncTask {
    final Podcast6530 podcast;

    public CacheStatusTask(Podcast6530 podcast6530) {
        this.podcast = podcast6530;
    }

    protected Object doInBackground(Object... objArr) {
        boolean changed;
        // With no playlist or no cache service there is nothing to check, and the result is false.
        if (this.podcast.playlist != null && this.podcast.audioCacheService != null) {
            boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
            boolean downloadAllowed = StorageUtils.isExternalStorageAvailable();
            if (this.podcast.audioService != null) {
                boolean isCurrentPlaylist = this.podcast.playlist.matches(this.podcast.audioService.getPlaylist());
                // When this playlist is not the one in the player, items are compared against
                // AudioItem.empty() instead of the player's current item.
                AudioItem currentItem = isCurrentPlaylist ? this.podcast.audioService.getCurrentItem() : AudioItem.empty();
                int size = this.podcast.playlist.size();
                changed = false;
                // The loop stops early once the task is cancelled; writes already made stay in the
                // cache service.
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem audioItem = this.podcast.playlist.getItem(i);
                    if (audioItem != null) {
                        String uri = audioItem.getUri();
                        boolean isCurrentItem = audioItem.isSameAs(currentItem);
                        if (this.podcast.audioCacheService.contains(uri)) {
                            CacheItem cacheItem = this.podcast.audioCacheService.getItem(uri);
                            // An entry flagged as cached is unflagged when storage is unavailable
                            // or the item is not downloaded; for example cached with storage
                            // missing gives putBoolean(uri, false).
                            if (cacheItem.isCached() && !(storageAvailable && this.podcast.isDownloaded(uri))) {
                                this.podcast.audioCacheService.putBoolean(uri, false);
                                changed = true;
                            }
                            CacheState state = cacheItem.getState();
                            // Queued items are downloaded here only if downloadable and not a live
                            // stream; the stored state is not touched, so changed is not set by
                            // this.
                            if (downloadAllowed && state == CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream()) {
                                    this.podcast.audioCacheService.download(audioItem.getUri(), false, false);
                                }
                            } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                this.podcast.audioCacheService.putState(uri, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // This branch and the STOPPED reset above never both apply, so the current
                        // item is never reset; while playing it gets STREAMING or PLAYING by
                        // isStreaming, while paused PAUSED, and otherwise keeps its state. changed
                        // is set even when the stored state was already the same.
                        if (isCurrentPlaylist && isCurrentItem) {
                            if (this.podcast.audioService.isPlaying()) {
                                if (this.podcast.audioService.isStreaming()) {
                                    this.podcast.audioCacheService.putState(uri, CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    this.podcast.audioCacheService.putState(uri, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (this.podcast.audioService.isPaused()) {
                                this.podcast.audioCacheService.putState(uri, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Without a player only the cached flag is checked; states are left untouched and
                // nothing is downloaded.
                int size = this.podcast.playlist.size();
                changed = false;
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem audioItem = this.podcast.playlist.getItem(i);
                    if (audioItem != null) {
                        String uri = audioItem.getUri();
                        if (this.podcast.audioCacheService.contains(uri) && this.podcast.audioCacheService.getItem(uri).isCached() && !(storageAvailable && this.podcast.isDownloaded(uri))) {
                            this.podcast.audioCacheService.putBoolean(uri, false);
                            changed = true;
                        }
                    }
                }
            }
        } else {
            changed = false;
        }
        // The flag is boxed because the task is untyped and onPostExecute receives an Object.
        return new Boolean(changed);
    }

    protected void onPostExecute(Object obj) {
        // A cancelled task or an unchanged result skips the redraw; a missing adapter also skips
        // it.
        if (!isCancelled() && ((Boolean) obj).booleanValue()) {
            BaseAdapter baseAdapter = (BaseAdapter) this.podcast.getListAdapter();
            if (baseAdapter != null) {
                baseAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Nothing is done on cancel, and AsyncTask does not call onPostExecute then, so the list is
     * not redrawn.
     */
    protected void onCancelled() {
    }
}

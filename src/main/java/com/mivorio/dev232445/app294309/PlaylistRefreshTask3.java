/*
 * Background task that brings each playlist item's cache state in line with storage and the audio
 * service, then refreshes the list if anything changed. doInBackground walks the playlist,
 * clearing cached flags whose files are unavailable, starting queued downloads and resetting stale
 * play marks. It then writes playing, streaming or paused for the service's current item and
 * returns a Boolean. onPostExecute notifies the list adapter only when that result is true and the
 * task was not cancelled. The screen's playlist, cache and service fields are read on every
 * access.
 */
package com.mivorio.dev232445.app294309;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class PlaylistRefreshTask3 extends AsyncTask<Object, Object, Object> {
    final Podcast6534 podcast;
    
    public PlaylistRefreshTask3(final Podcast6534 podcast) {
        this.podcast = podcast;
    }
    
    protected final void onCancelled() {
    }
    
    // Brings the cache states of the playlist items in line with the player; returns whether anything changed.
    protected final Object doInBackground(final Object... array) {
        boolean changed;
        if (this.podcast.playlist != null && this.podcast.audioCacheService != null) {
            // Both storage checks are taken once before the loop and reused for every item.
            final boolean storageReadable = StorageUtils.isStorageReadable();
            final boolean externalStorageAvailable = StorageUtils.isExternalStorageAvailable();
            if (this.podcast.audioService != null) {
                // When the service holds another playlist, currentItem is AudioItem.empty();
                // isCurrent is acted on only together with playlistLoaded.
                final boolean playlistLoaded = this.podcast.playlist.matches(this.podcast.audioService.getPlaylist());
                AudioItem currentItem = null;
                if (playlistLoaded) {
                    currentItem = this.podcast.audioService.getCurrentItem();
                }
                else {
                    currentItem = AudioItem.empty();
                }
                final int count = this.podcast.playlist.size();
                changed = false;
                for (int j = 0; j < count; ++j) {
                    // Cancellation is checked for each item; a cancelled loop returns whatever
                    // changed so far, and onPostExecute then skips the refresh.
                    if (this.isCancelled()) {
                        break;
                    }
                    final AudioItem item = this.podcast.playlist.getItem(j);
                    if (item != null) {
                        final String url = item.getUri();
                        final boolean isCurrent = item.isSameAs(currentItem);
                        if (this.podcast.audioCacheService.contains(url)) {
                            final CacheItem cacheItem = this.podcast.audioCacheService.getItem(url);
                            // The cached flag is cleared when storage is unreadable or when
                            // isCachedFileAvailable reports false for this URL.
                            if (cacheItem.isCached() && !(storageReadable && this.podcast.isCachedFileAvailable(url))) {
                                this.podcast.audioCacheService.putBoolean(url, false);
                                changed = true;
                            }
                            final CacheState state = cacheItem.getState();
                            // A queued item starts downloading only with external storage
                            // available, and only if it is downloadable and not a live stream.
                            if (externalStorageAvailable && state == CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.getTrackType().isLiveStream()) {
                                    this.podcast.audioCacheService.download(item.getUri(), false, false);
                                }
                            }
                            else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!playlistLoaded || !isCurrent)) {
                                this.podcast.audioCacheService.putState(url, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // This block runs whether or not contains() found the URL, and it sets
                        // changed on every run while the service is playing or paused, even if the
                        // state was already the same, so the list refreshes each time.
                        if (playlistLoaded && isCurrent) {
                            if (this.podcast.audioService.isPlaying()) {
                                if (this.podcast.audioService.isStreaming()) {
                                    this.podcast.audioCacheService.putState(url, CacheState.STREAMING);
                                    changed = true;
                                }
                                else {
                                    this.podcast.audioCacheService.putState(url, CacheState.PLAYING);
                                    changed = true;
                                }
                            }
                            else if (this.podcast.audioService.isPaused()) {
                                this.podcast.audioCacheService.putState(url, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                // Without an audio service only stale cached flags are cleared; no downloads start
                // and no play states change.
                final int count = this.podcast.playlist.size();
                changed = false;
                for (int k = 0; k < count; ++k) {
                    if (this.isCancelled()) {
                        break;
                    }
                    final AudioItem item = this.podcast.playlist.getItem(k);
                    if (item == null) {
                        continue;
                    }
                    final String url = item.getUri();
                    if (this.podcast.audioCacheService.contains(url) && this.podcast.audioCacheService.getItem(url).isCached()
                            && !(storageReadable && this.podcast.isCachedFileAvailable(url))) {
                        this.podcast.audioCacheService.putBoolean(url, false);
                        changed = true;
                    }
                }
            }
        }
        else {
            if (this.podcast.playlist != null) {
                final AudioCacheService audioCache = this.podcast.audioCacheService;
            }
            // Without a playlist or cache service nothing is checked and false is returned.
            changed = false;
        }
        return new Boolean(changed);
    }
    
    protected final void onPostExecute(final Object o) {
        final Boolean b = (Boolean)o;
        // The adapter is notified only for a true result from a task that was not cancelled.
        if (!this.isCancelled() && b) {
            final BaseAdapter adapter = (BaseAdapter)this.podcast.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}

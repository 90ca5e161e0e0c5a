/*
 * Reconciles each item in the podcast screen's playlist with the audio cache service on a
 * background thread, and onPostExecute refreshes the list when anything changed. When an audio
 * service is bound, the pass clears cached flags that no longer hold and starts downloads for
 * queued items. It also resets PLAYING or STREAMING marks on items that are not playing and writes
 * the live playback state onto the service's current item. Without an audio service, the pass only
 * clears cached flags. Cancellation is checked before each item and again before the adapter
 * refresh.
 */
package com.mivorio.dev232445.app294309;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheCleanupTask2
extends AsyncTask {
    /**
     * Screen whose playlist, services and list adapter the task reads and writes for its whole
     * run.
     */
    final Podcast6531 podcast;

    public CacheCleanupTask2(Podcast6531 podcast) {
        this.podcast = podcast;
    }

    /**
     * Returns Boolean true when at least one putBoolean or putState call ran; when the playlist or
     * cache service is null it returns false without touching anything. Example: three items where
     * one cached entry's file is gone gives one putBoolean call and a result of true.
     */
    protected final Object doInBackground(Object ... objectArray) {
        if (this.podcast.playlist != null && this.podcast.audioCacheService != null) {
            AudioItem currentItem;
            int changed;
            AudioItem audioItem;
            String url;
            boolean storageMounted = StorageUtils.isExternalStorageAvailable();
            boolean storageWritable = StorageUtils.isExternalStorageAvailable();
            if (this.podcast.audioService != null) {
                boolean samePlaylist = this.podcast.playlist.matches(this.podcast.audioService.getPlaylist());
                // When the service plays a different playlist, samePlaylist is false, so every
                // later check treats no item as current whatever isSameAs returns.
                currentItem = samePlaylist ? this.podcast.audioService.getCurrentItem() : AudioItem.empty();
                int count = this.podcast.playlist.size();
                changed = 0;
                // A cancelled task stops between items; writes already made are kept, and changed
                // keeps its value.
                for (int i = 0; i < count && !this.isCancelled(); ++i) {
                    audioItem = this.podcast.playlist.getItem(i);
                    if (audioItem == null) continue;
                    url = audioItem.getUri();
                    boolean isCurrent = audioItem.isSameAs(currentItem);
                    if (this.podcast.audioCacheService.contains(url)) {
                        CacheItem cacheItem = this.podcast.audioCacheService.getItem(url);
                        // A complete entry is marked false when storage is unmounted or
                        // isDownloaded is false for the URL.
                        if (cacheItem.isCached() && !(storageMounted && this.podcast.isDownloaded(url))) {
                            this.podcast.audioCacheService.putBoolean(url, false);
                            changed = 1;
                        }
                        CacheState state = cacheItem.getState();
                        // Queued items start downloading only on writable storage, and only when
                        // the item is downloadable and no live stream.
                        if (state == CacheState.QUEUED && storageWritable) {
                            if (audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream()) {
                                this.podcast.audioCacheService.download(audioItem.getUri(), false, false);
                            }
                        } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                            this.podcast.audioCacheService.putState(url, CacheState.STOPPED);
                            changed = 1;
                        }
                    }
                    // Only the service's current item in the same playlist gets past here, and
                    // putState is then called whether or not contains(url) was true for it.
                    if (!samePlaylist || !isCurrent) continue;
                    // STREAMING wins over PLAYING while playing, and a paused service gives
                    // PAUSED. A service that is neither playing nor paused writes nothing and
                    // leaves changed as it was.
                    if (this.podcast.audioService.isPlaying()) {
                        if (this.podcast.audioService.isStreaming()) {
                            this.podcast.audioCacheService.putState(url, CacheState.STREAMING);
                            changed = 1;
                            continue;
                        }
                        this.podcast.audioCacheService.putState(url, CacheState.PLAYING);
                        changed = 1;
                        continue;
                    }
                    if (!this.podcast.audioService.isPaused()) continue;
                    this.podcast.audioCacheService.putState(url, CacheState.PAUSED);
                    changed = 1;
                }
            } else {
                // No audio service is bound, so queued downloads and playback marks are left alone
                // and only stale cached flags are cleared.
                changed = 0;
                int count = this.podcast.playlist.size();
                for (int i = 0; i < count && !this.isCancelled(); ++i) {
                    audioItem = this.podcast.playlist.getItem(i);
                    // Null items, URLs not in the cache and entries whose isCached is false are
                    // skipped.
                    if (audioItem == null || !this.podcast.audioCacheService.contains(url = audioItem.getUri()) || !this.podcast.audioCacheService.getItem(url).isCached()) continue;
                    if (storageMounted && this.podcast.isDownloaded(url)) continue;
                    this.podcast.audioCacheService.putBoolean(url, false);
                    changed = 1;
                }
            }
            // changed is an int flag holding 0 or 1, turned into the Boolean that onPostExecute
            // reads.
            return new Boolean(changed != 0);
        }
        boolean changed = false;
        if (this.podcast.playlist != null) {
            AudioCacheService audioCacheService = this.podcast.audioCacheService;
        }
        return new Boolean(changed);
    }

    protected final void onCancelled() {
    }

    /**
     * Runs on the UI thread after doInBackground and skips the refresh when the task was
     * cancelled, the result is false or the list adapter is null.
     */
    protected final void onPostExecute(Object object) {
        Boolean changed = (Boolean)object;
        if (!this.isCancelled() && changed.booleanValue()) {
            BaseAdapter baseAdapter = (BaseAdapter)this.podcast.getListAdapter();
            if (baseAdapter != null) {
                baseAdapter.notifyDataSetChanged();
            }
        }
    }
}

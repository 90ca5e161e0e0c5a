/*
 * Runs in the background to bring the audio cache's per-item records in line with the playlist,
 * the disk and the player. doInBackground walks the playlist and clears the cached flag wherever
 * storage is missing or the file is not downloaded. When the audio service is bound, it also
 * starts downloads for QUEUED items that lack a file, resets stale PLAYING or STREAMING states to
 * STOPPED, and writes the live state of the current track. The result says whether any entry
 * changed. onPostExecute then redraws the list adapter on the UI thread.
 */
package com.mivorio.dev232445.app294309;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

import java.io.File;

final class CacheSyncTask2 extends AsyncTask<Object, Integer, Object>
{
    final Podcast6539 podcast6539;
    
    public CacheSyncTask2(final Podcast6539 podcast6539) {
        this.podcast6539 = podcast6539;
    }
    
    protected final Object doInBackground(final Object... array) {
        boolean changed;
        // With no playlist or no cache there is nothing to reconcile, and the task reports no
        // change.
        if (this.podcast6539.playlist != null && this.podcast6539.audioCache != null) {
            final boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
            // downloadAllowed comes from the same storage check as storageAvailable, so the two
            // hold the same value.
            final boolean downloadAllowed = StorageUtils.isExternalStorageAvailable();
            if (this.podcast6539.audioService != null) {
                // isCurrentPlaylist decides whether the service's current item can be matched
                // against this playlist's items.
                final boolean isCurrentPlaylist = this.podcast6539.playlist.matches(this.podcast6539.audioService.getPlaylist());
                AudioItem currentItem;
                if (isCurrentPlaylist) {
                    currentItem = this.podcast6539.audioService.getCurrentItem();
                }
                else {
                    // When the service plays another playlist, each item is compared with
                    // AudioItem.empty() instead of a live item.
                    currentItem = AudioItem.empty();
                }
                final int count = this.podcast6539.playlist.size();
                changed = false;
                // Checking isCancelled on each pass lets a cancel stop a long playlist between
                // items.
                for (int n = 0; n < count && !this.isCancelled(); ++n) {
                    final AudioItem audioItem = this.podcast6539.playlist.getItem(n);
                    if (audioItem != null) {
                        final String url = audioItem.getUri();
                        final boolean isCurrent = audioItem.isSameAs(currentItem);
                        if (this.podcast6539.audioCache.contains(url)) {
                            final CacheItem cacheItem = this.podcast6539.audioCache.getItem(url);
                            // The downloaded flag is cleared unless storage is available and the
                            // item's file is on disk.
                            if (cacheItem.isCached() && !(storageAvailable && this.podcast6539.isDownloaded(url))) {
                                this.podcast6539.audioCache.putBoolean(url, false);
                                changed = true;
                            }
                            final CacheState state = cacheItem.getState();
                            // Downloads start only for QUEUED entries whose item isDownloadable
                            // and whose file at getLocation does not exist yet. The download call
                            // passes false for both flags.
                            if (downloadAllowed && state == CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !new File(this.podcast6539.audioCache.getLocation(url)).exists()) {
                                    this.podcast6539.audioCache.download(audioItem.getUri(), false, false);
                                }
                            }
                            else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrent)) {
                                this.podcast6539.audioCache.putState(url, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // This runs after the stale-state check, and even for URLs not yet in the
                        // cache. A playing current track ends as STREAMING or PLAYING and a paused
                        // one as PAUSED. A stopped current track keeps what the cache held.
                        if (isCurrentPlaylist && isCurrent) {
                            if (this.podcast6539.audioService.isPlaying()) {
                                if (this.podcast6539.audioService.isStreaming()) {
                                    this.podcast6539.audioCache.putState(url, CacheState.STREAMING);
                                    changed = true;
                                }
                                else {
                                    this.podcast6539.audioCache.putState(url, CacheState.PLAYING);
                                    changed = true;
                                }
                            }
                            else if (this.podcast6539.audioService.isPaused()) {
                                this.podcast6539.audioCache.putState(url, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                // Without the audio service only the on-disk check runs, and playback states are
                // left as they are.
                final int count = this.podcast6539.playlist.size();
                changed = false;
                for (int n = 0; n < count && !this.isCancelled(); ++n) {
                    final AudioItem audioItem = this.podcast6539.playlist.getItem(n);
                    if (audioItem != null) {
                        final String url = audioItem.getUri();
                        if (this.podcast6539.audioCache.contains(url) && this.podcast6539.audioCache.getItem(url).isCached() && !(storageAvailable && this.podcast6539.isDownloaded(url))) {
                            this.podcast6539.audioCache.putBoolean(url, false);
                            changed = true;
                        }
                    }
                }
            }
        }
        else {
            changed = false;
        }
        // The flag is boxed because the task's result type is Object; onPostExecute unboxes it.
        return new Boolean(changed);
    }
    
    protected final void onCancelled() {
    }
    
    protected final void onPostExecute(final Object o) {
        final Boolean changed = (Boolean) o;
        // A cancelled task, or one that changed nothing, skips the redraw.
        if (!this.isCancelled() && changed) {
            final BaseAdapter baseAdapter = (BaseAdapter)this.podcast6539.getListAdapter();
            if (baseAdapter != null) {
                baseAdapter.notifyDataSetChanged();
            }
        }
    }
}

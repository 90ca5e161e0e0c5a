/*
 * Reconciles each playlist item's cache record on a background thread. Records marked cached whose
 * file can't be read are set not cached, QUEUED downloads are restarted, leftover PLAYING or
 * STREAMING states become STOPPED, and the service's current item takes the service's playing or
 * paused state. doInBackground reports whether any record was written. onPostExecute redraws the
 * list adapter on the UI thread only when that result is true and the task was not cancelled.
 */
package com.mivorio.dev232445.app294309;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Background pass over the Podcast6525 playlist that reconciles cache records with storage and
 * playback state; the list is refreshed only if something changed.
 */
final class Podcast6525CacheLoadTask extends AsyncTask<Void, Void, Boolean> {

    final Podcast6525 podcast;

    Podcast6525CacheLoadTask(Podcast6525 podcast) {
        this.podcast = podcast;
    }

    @Override
    protected final Boolean doInBackground(Void... params) {
        boolean changed = false;
        if (podcast.playlist != null && podcast.cacheService != null) {
            boolean storageReadable = StorageUtils.isStorageReadable();
            boolean canDownload = StorageUtils.isExternalStorageAvailable();
            AudioService audioService = podcast.audioService;
            // Only the service's current item of this playlist counts as playing here.
            boolean isActivePlaylist = audioService != null && podcast.playlist.matches(audioService.getPlaylist());
            // With another playlist active, currentItem is AudioItem.empty() instead of null, so
            // isSameAs always receives an object; isCurrent is only acted on together with
            // isActivePlaylist.
            AudioItem currentItem = isActivePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
            int size = podcast.playlist.size();
            // Cancellation is checked before each item, so a cancelled task stops mid-list and
            // keeps whatever it already wrote.
            for (int i = 0; !isCancelled() && i < size; i++) {
                AudioItem item = podcast.playlist.getItem(i);
                if (item == null) {
                    continue;
                }
                String uri = item.getUri();
                boolean isCurrent = item.isSameAs(currentItem);
                if (podcast.cacheService.contains(uri)) {
                    CacheItem cacheItem = podcast.cacheService.getItem(uri);
                    // A cached record whose file is gone, or whose storage is unreadable, is
                    // marked not cached.
                    if (cacheItem.isCached() && !(storageReadable && podcast.isDownloaded(uri))) {
                        podcast.cacheService.putBoolean(uri, false);
                        changed = true;
                    }
                    if (audioService != null) {
                        CacheState state = cacheItem.getState();
                        // Restarting a QUEUED download writes no state here, so on its own it does
                        // not trigger a redraw.
                        if (canDownload && state == CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.getTrackType().isLiveStream())
                                podcast.cacheService.download(uri, false, false);
                        } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
                                && !(isActivePlaylist && isCurrent)) {
                            // Example: the service moved from item 2 to item 3, so item 2 still
                            // reads PLAYING; it is set to STOPPED here, and item 3 gets its new
                            // state below.
                            podcast.cacheService.putState(uri, CacheState.STOPPED);
                            changed = true;
                        }
                    }
                }
                // The current item's state follows the service, with or without a cache record.
                if (isActivePlaylist && isCurrent) {
                    if (audioService.isPlaying()) {
                        podcast.cacheService.putState(uri, audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
                        changed = true;
                    } else if (audioService.isPaused()) {
                        podcast.cacheService.putState(uri, CacheState.PAUSED);
                        changed = true;
                    }
                }
            }
        }
        return changed;
    }

    @Override
    protected final void onPostExecute(Boolean changed) {
        // Cancellation is checked again on the UI thread, because it can be requested after
        // doInBackground has returned.
        if (!isCancelled() && changed) {
            BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }
}

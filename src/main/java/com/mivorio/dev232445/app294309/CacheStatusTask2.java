/*
 * Background task that reconciles the podcast list's cache records with storage and with the audio
 * service's playback, then redraws the list if anything changed. doInBackground walks each
 * playlist item, clearing stale downloaded flags, starting queued downloads, resetting playing or
 * streaming marks on tracks the service isn't on, and recording the current track's live state.
 * Each change sets needsRefresh, which onPostExecute reads on the UI thread to call
 * notifyDataSetChanged. Without a bound audio service, only the downloaded flags are checked.
 */
package com.mivorio.dev232445.app294309;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheStatusTask2 extends AsyncTask {
   final Podcast6541 podcast;

   public CacheStatusTask2(Podcast6541 podcast) {
      this.podcast = podcast;
   }

   @Override
   protected final Object doInBackground(Object ... ignored) {
      if (this.podcast.playlist != null && this.podcast.audioCacheService != null) {
         boolean storageWritable = StorageUtils.isExternalStorageAvailable();
         boolean shouldCacheMissing = StorageUtils.isExternalStorageAvailable();
         boolean needsRefresh = false;
         if (this.podcast.audioService != null) {
            boolean sameAsPlaylist = this.podcast.playlist.matches(this.podcast.audioService.getPlaylist());
            // With another playlist in the service, the item compared against is
            // AudioItem.empty(); the later checks also test sameAsPlaylist, so that comparison
            // alone decides nothing.
            AudioItem currentItem = sameAsPlaylist?this.podcast.audioService.getCurrentItem():AudioItem.empty();
            int count = this.podcast.playlist.size();

            // The loop stops as soon as cancellation is requested, leaving the remaining items for
            // a later run.
            for(int i = 0; i < count && !this.isCancelled(); ++i) {
               AudioItem foundItem = this.podcast.playlist.getItem(i);
               if (foundItem != null) {
                  String file = foundItem.getUri();
                  boolean samePath = foundItem.isSameAs(currentItem);
                  if (this.podcast.audioCacheService.contains(file)) {
                     CacheItem cacheItem = this.podcast.audioCacheService.getItem(file);
                     // clear the downloaded flag when the file is no longer usable
                     if (cacheItem.isCached() && !(storageWritable && this.podcast.isCached(file))) {
                        // The flag is cleared when storage is unwritable or isCached rejects
                        // the file.
                        this.podcast.audioCacheService.putBoolean(file, false);
                        needsRefresh = true;
                     }

                     CacheState cacheState = cacheItem.getState();
                     // Queued entries start downloading only when auto download is on, the item is
                     // downloadable and it isn't a live stream.
                     if (shouldCacheMissing && cacheState == CacheState.QUEUED) {
                        if (foundItem.isDownloadable() && !foundItem.getTrackType().isLiveStream()) {
                           this.podcast.audioCacheService.download(foundItem.getUri(), false, false);
                        }
                     } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!sameAsPlaylist || !samePath)) {
                        this.podcast.audioCacheService.putState(file, CacheState.STOPPED);
                        needsRefresh = true;
                     }
                  }

                  // The current track's mark follows the service: STREAMING or PLAYING while
                  // playing, PAUSED while paused; a stopped service leaves the mark as it is.
                  if (sameAsPlaylist && samePath) {
                     if (this.podcast.audioService.isPlaying()) {
                        if (this.podcast.audioService.isStreaming()) {
                           this.podcast.audioCacheService.putState(file, CacheState.STREAMING);
                        } else {
                           this.podcast.audioCacheService.putState(file, CacheState.PLAYING);
                        }

                        needsRefresh = true;
                     } else if (this.podcast.audioService.isPaused()) {
                        this.podcast.audioCacheService.putState(file, CacheState.PAUSED);
                        needsRefresh = true;
                     }
                  }
               }
            }
         } else {
            // Without an audio service there is no current track to compare, so only the
            // downloaded flags are checked.
            int count = this.podcast.playlist.size();

            for(int i = 0; i < count && !this.isCancelled(); ++i) {
               AudioItem foundItem = this.podcast.playlist.getItem(i);
               if (foundItem != null) {
                  String file = foundItem.getUri();
                  if (this.podcast.audioCacheService.contains(file)) {
                     CacheItem cacheItem = this.podcast.audioCacheService.getItem(file);
                     if (cacheItem.isCached() && !(storageWritable && this.podcast.isCached(file))) {
                        this.podcast.audioCacheService.putBoolean(file, false);
                        needsRefresh = true;
                     }
                  }
               }
            }
         }

         // The result only tells onPostExecute whether any cache record changed; a missing
         // playlist or cache service yields false.
         return new Boolean(needsRefresh);
      } else {
         return new Boolean(false);
      }
   }

   @Override
   protected final void onCancelled() {
   }

   @Override
   protected final void onPostExecute(Object result) {
      Boolean needsRefresh = (Boolean)result;
      // A cancelled task skips the redraw, and a list with no adapter yet is not touched.
      if (!this.isCancelled() && needsRefresh.booleanValue()) {
         BaseAdapter adapter = (BaseAdapter)this.podcast.getListAdapter();
         if (adapter != null) {
            adapter.notifyDataSetChanged();
         }
      }

   }
}

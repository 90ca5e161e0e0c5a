/*
 * Runs a background pass over the podcast's playlist that brings each item's cache entry in line
 * with storage availability and the audio service's current playback. It works only when both a
 * playlist and the cache service exist; otherwise it reports no change. doInBackground returns a
 * Boolean telling whether any entry was written, and onPostExecute refreshes the list adapter only
 * for true and only if the task was not cancelled. Both loops check isCancelled before each item,
 * so cancellation ends the pass early.
 */
package com.mivorio.dev232445.app294309;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheStateTask extends AsyncTask {
    final Podcast6524 podcast;

    public CacheStateTask(Podcast6524 podcast) {
        super();
        this.podcast = podcast;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        boolean changed;
        if((podcast.playlist != null) && (podcast.audioCacheService != null)) {
            boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
            boolean downloadAllowed = StorageUtils.isExternalStorageAvailable();
            // With an audio service, items also receive playback states. The comparison item comes
            // from the service only when the service is playing this playlist; otherwise
            // AudioItem.empty() is used.
            if(podcast.audioService != null) {
                boolean isCurrentPlaylist = podcast.playlist.matches(podcast.audioService.getPlaylist());
                AudioItem currentItem = isCurrentPlaylist ? podcast.audioService.getCurrentItem() : AudioItem.empty();
                int count = podcast.playlist.size();
                changed = false;
                for(int i = 0; i < count && !this.isCancelled(); ++i) {
                    AudioItem item = podcast.playlist.getItem(i);
                    if(item == null) {
                        continue;
                    }

                    String url = item.getUri();
                    boolean isCurrent = item.isSameAs(currentItem);
                    if(podcast.audioCacheService.contains(url)) {
                        CacheItem cacheItem = podcast.audioCacheService.getItem(url);
                        // A cached entry loses its cached flag when storage is unavailable or when
                        // the podcast does not keep this URL in cache.
                        if((cacheItem.isCached()) && (!storageAvailable || !podcast.isKeptInCache(url))) {
                            podcast.audioCacheService.putBoolean(url, false);
                            changed = true;
                        }

                        CacheState state = cacheItem.getState();
                        // Queued entries start a download only for downloadable, non-live items. A
                        // PLAYING or STREAMING entry that is no longer the service's current item
                        // is reset to STOPPED.
                        if(downloadAllowed && state == CacheState.QUEUED) {
                            if((item.isDownloadable()) && !item.getTrackType().isLiveStream()) {
                                podcast.audioCacheService.download(item.getUri(), false, false);
                            }
                        }
                        else if((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrent)) {
                            podcast.audioCacheService.putState(url, CacheState.STOPPED);
                            changed = true;
                        }
                    }

                    // The service's current item is then marked STREAMING, PLAYING or PAUSED from
                    // the live service state, even when it had no earlier cache entry. An item
                    // that is neither playing nor paused is left as it was.
                    if(isCurrentPlaylist && isCurrent) {
                        if(podcast.audioService.isPlaying()) {
                            if(podcast.audioService.isStreaming()) {
                                podcast.audioCacheService.putState(url, CacheState.STREAMING);
                                changed = true;
                            }
                            else {
                                podcast.audioCacheService.putState(url, CacheState.PLAYING);
                                changed = true;
                            }
                        }
                        else if(podcast.audioService.isPaused()) {
                            podcast.audioCacheService.putState(url, CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            }
            else {
                // Without an audio service, only the cached-flag cleanup runs.
                int count = podcast.playlist.size();
                changed = false;
                for(int i = 0; i < count && !this.isCancelled(); ++i) {
                    AudioItem item = podcast.playlist.getItem(i);
                    if(item != null) {
                        String url = item.getUri();
                        if(podcast.audioCacheService.contains(url) && podcast.audioCacheService.getItem(url).isCached() && (!storageAvailable || !podcast.isKeptInCache(url))) {
                            podcast.audioCacheService.putBoolean(url, false);
                            changed = true;
                        }
                    }
                }
            }
        }
        else {
            if(podcast.playlist != null) {
                AudioCacheService service = podcast.audioCacheService;
            }

            changed = false;
        }

        return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
        boolean updated;
        // After cancellation the result is ignored, and onCancelled does nothing either.
        if(!this.isCancelled()) {
            updated = true;
            if(!((Boolean) result).booleanValue()) {
                updated = false;
            }

            if(updated) {
                BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

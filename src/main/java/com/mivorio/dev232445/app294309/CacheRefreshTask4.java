/*
 * Background task that reconciles the podcast's audio cache records with its playlist and the
 * playback service, then refreshes the list if anything changed. doInBackground walks the playlist
 * items. It clears the downloaded flag on entries whose file can't be confirmed, starts queued
 * downloads when external storage is available, and rewrites playing, streaming and paused states
 * to match the audio service. The Boolean it returns reaches onPostExecute on the UI thread, which
 * calls notifyDataSetChanged on the list adapter. It reads playlist, audioCacheService and
 * audioService from the shared Podcast6537 and stops between items when cancelled.
 */
package com.mivorio.dev232445.app294309;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask4 extends AsyncTask<Object, Object, Object> {
    final Podcast6537 podcast;

    public CacheRefreshTask4(Podcast6537 podcast6537) {
        this.podcast = podcast6537;
    }

    protected final Object doInBackground(Object[] params) {
        boolean changed = false;
        // Without a playlist or a cache service there is nothing to reconcile, so false is
        // returned and the list is left untouched.
        if (this.podcast.playlist == null || this.podcast.audioCacheService == null) {
            if (this.podcast.playlist != null) {
                AudioCacheService service = this.podcast.audioCacheService;
            }
            return Boolean.valueOf(false);
        }
        boolean storageReadable = StorageUtils.isStorageReadable();
        // Despite its name, this holds whether external storage is available. It gates starting
        // queued downloads below.
        boolean cachePause = StorageUtils.isExternalStorageAvailable();
        if (this.podcast.audioService != null) {
            // isPlaying means the service holds this same playlist, not that audio is sounding.
            // Only then is the service's current item used to recognise the active entry;
            // otherwise an empty item is used.
            boolean isPlaying = this.podcast.playlist.matches(this.podcast.audioService.getPlaylist());
            AudioItem playing = isPlaying ? this.podcast.audioService.getCurrentItem() : AudioItem.empty();
            int count = this.podcast.playlist.size();
            int i = 0;
            // isCancelled is checked on each pass, so cancel() ends the loop between items, and
            // states already written stay written.
            while (i < count && !isCancelled()) {
                AudioItem item = this.podcast.playlist.getItem(i);
                boolean change;
                if (item != null) {
                    String key = item.getUri();
                    boolean sameItem = item.isSameAs(playing);
                    if (this.podcast.audioCacheService.contains(key)) {
                        CacheItem cacheItem = this.podcast.audioCacheService.getItem(key);
                        boolean deleteIfInvalid = false;
                        // A downloaded entry is marked not downloaded when storage is unreadable
                        // or isCachedFile fails for its key.
                        if (cacheItem.isCached() && (!storageReadable || !this.podcast.isCachedFile(key))) {
                            deleteIfInvalid = true;
                        }
                        if (deleteIfInvalid) {
                            this.podcast.audioCacheService.putBoolean(key, false);
                            changed = true;
                        }
                        CacheState state = cacheItem.getState();
                        // Queued entries are downloaded only while storage is available, and not
                        // for live streams or items not marked downloadable.
                        if (cachePause && state == CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.getTrackType().isLiveStream()) {
                                this.podcast.audioCacheService.download(item.getUri(), false, false);
                            }
                        } else if (!((state != CacheState.PLAYING && state != CacheState.STREAMING) || (isPlaying && sameItem))) {
                            this.podcast.audioCacheService.putState(key, CacheState.STOPPED);
                            changed = true;
                        }
                    }
                    // The active item's state is then overwritten from the live service: STREAMING
                    // or PLAYING while sounding, PAUSED while paused, otherwise untouched. This
                    // runs even if the key had no cache entry.
                    boolean isCurrentItem = isPlaying && sameItem;
                    if (isCurrentItem) {
                        if (this.podcast.audioService.isPlaying()) {
                            change = true;
                            if (this.podcast.audioService.isStreaming()) {
                                this.podcast.audioCacheService.putState(key, CacheState.STREAMING);
                            } else {
                                this.podcast.audioCacheService.putState(key, CacheState.PLAYING);
                            }
                        } else if (this.podcast.audioService.isPaused()) {
                            this.podcast.audioCacheService.putState(key, CacheState.PAUSED);
                            change = true;
                        } else {
                            change = false;
                        }
                        if (change) {
                            changed = true;
                        }
                    }
                }
                i++;
            }
        } else {
            // With no audio service bound, only the downloaded-flag check runs; no states or
            // downloads are touched.
            int trackCount = this.podcast.playlist.size();
            for (int i = 0; i < trackCount && !isCancelled(); i++) {
                AudioItem item = this.podcast.playlist.getItem(i);
                if (item != null) {
                    String trackKey = item.getUri();
                    if (this.podcast.audioCacheService.contains(trackKey) && this.podcast.audioCacheService.getItem(trackKey).isCached() && (!storageReadable || !this.podcast.isCachedFile(trackKey))) {
                        this.podcast.audioCacheService.putBoolean(trackKey, false);
                        changed = true;
                    }
                }
            }
        }
        return Boolean.valueOf(changed);
    }

    protected final void onPostExecute(Object result) {
        Boolean reload = (Boolean) result;
        // The result is unboxed here, so doInBackground must return a non-null Boolean, as both of
        // its return paths do.
        if (!isCancelled() && reload) {
            BaseAdapter adapter = (BaseAdapter) this.podcast.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * A cancelled run skips the list refresh and does nothing else.
     */
    protected final void onCancelled() {
    }
}

/*
 * Reconciles the cache entries of a Podcast6522 playlist off the UI thread and refreshes the list
 * when an entry changed. Each item with a cache entry loses its cached flag when storage is
 * unavailable or hasCachedFile fails. A PLAYING or STREAMING state that is not the service's
 * current track becomes STOPPED, and a QUEUED, downloadable, non-live item starts downloading. The
 * track the audio service is on then takes its live state, and without an audio service only the
 * cached flags are checked.
 */
package com.mivorio.dev232445.app294309;

import android.os.AsyncTask;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

final class PlaylistCacheSyncTask extends AsyncTask {
    final Podcast6522 podcast;

    public PlaylistCacheSyncTask(final Podcast6522 value) {
        super();
        this.podcast = value;
    }

    /**
     * Returns a Boolean that is true once any entry was rewritten.
     */
    protected final Object doInBackground(final Object[] p1) {
        boolean changed = false;

        // With a missing playlist or cache service, nothing is written and false is returned, so
        // onPostExecute does not refresh.
        if (this.podcast.playlist == null || this.podcast.cacheService == null) {
            if (this.podcast.playlist != null) {
                AudioCacheService cacheService = this.podcast.cacheService;
            }
        } else {
            boolean mounted = StorageUtils.isExternalStorageAvailable();
            boolean writable = StorageUtils.isExternalStorageAvailable();
            if (this.podcast.audioService != null) {
                boolean playing = this.podcast.playlist.matches(
                    this.podcast.audioService.getPlaylist());
                // When the service holds another playlist, each track is compared against
                // AudioItem.empty() instead of the service's item.
                AudioItem currentItem = playing ? this.podcast.audioService.getCurrentItem()
                    : AudioItem.empty();
                int size = this.podcast.playlist.size();
                // The size is read once and cancellation is tested before each item; a cancelled
                // pass stops between items.
                for (int i = 0; i < size && !isCancelled(); ++i) {
                    AudioItem track = this.podcast.playlist.getItem(i);
                    if (track != null) {
                        String key = track.getUri();
                        boolean trackMatch = track.isSameAs(currentItem);
                        // Items without a cache entry skip these checks but can still receive the
                        // live state below.
                        if (this.podcast.cacheService.contains(key)) {
                            CacheItem cacheItem = this.podcast.cacheService.getItem(key);
                            // For example, a cached entry whose file is missing, or any cached
                            // entry while storage is unavailable, gets putBoolean(key, false).
                            if (cacheItem.isCached() && (!mounted || !this.podcast.hasCachedFile(key))) {
                                this.podcast.cacheService.putBoolean(key, false);
                                changed = true;
                            }
                            CacheState cacheState = cacheItem.getState();
                            // A QUEUED entry on writable storage downloads with both flags false;
                            // the same entry on unwritable storage stays QUEUED.
                            if (!writable || cacheState != CacheState.QUEUED) {
                                if (cacheState == CacheState.PLAYING
                                    || cacheState == CacheState.STREAMING) {
                                    // STOPPED is written unless the service holds this playlist
                                    // and this track is its current item.
                                    if (!playing || !trackMatch) {
                                        this.podcast.cacheService
                                            .putState(key, CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            } else if (track.isDownloadable() && !track.getTrackType().isLiveStream()) {
                                this.podcast.cacheService.download(track.getUri(), false, false);
                            }
                        }

                        // A service that is neither playing nor paused leaves the entry unchanged.
                        if (playing && trackMatch) {
                            if (this.podcast.audioService.isPlaying()) {
                                if (this.podcast.audioService.isStreaming()) {
                                    this.podcast.cacheService.putState(key, CacheState.STREAMING);
                                } else {
                                    this.podcast.cacheService.putState(key, CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (this.podcast.audioService.isPaused()) {
                                this.podcast.cacheService.putState(key, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // With no audio service, only stale cached flags are cleared and playback states
                // are left as they are.
                int size = this.podcast.playlist.size();
                for (int i = 0; i < size && !isCancelled(); ++i) {
                    AudioItem track = this.podcast.playlist.getItem(i);
                    if (track != null) {
                        String key = track.getUri();
                        if (this.podcast.cacheService.contains(key)) {
                            CacheItem cacheItem = this.podcast.cacheService.getItem(key);
                            if (cacheItem.isCached() && (!mounted || !this.podcast.hasCachedFile(key))) {
                                this.podcast.cacheService.putBoolean(key, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
        }
        return new Boolean(changed);
    }

    protected final void onCancelled() {
    }

    /**
     * A true result from an uncancelled task redraws the list; the adapter must extend BaseAdapter
     * for the cast.
     */
    protected final void onPostExecute(final Object object) {
        Boolean changed = (Boolean) object;
        if (!isCancelled() && changed) {
            ListAdapter adapter = this.podcast.getListAdapter();
            if (adapter != null) {
                ((BaseAdapter) adapter).notifyDataSetChanged();
            }
        }
    }
}

/*
 * Runs off the main thread to bring the podcast list's cache records in line with storage and with
 * what the audio service is playing, then notifies the adapter on the main thread if anything
 * changed. Per item it drops the cached flag when the file cannot be found and starts downloads
 * for queued items. It also stops records wrongly marked PLAYING or STREAMING and stamps the live
 * state on the item being played. Without an audio service only the cached-flag check is made.
 */
package com.mivorio.dev232445.app294309;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class PlaylistRefreshTask2 extends AsyncTask<Object, Object, Object> {

    final Podcast6533 podcast;

    public PlaylistRefreshTask2(Podcast6533 component) {
        super();
        podcast = component;
    }

    @Override
    protected final Object doInBackground(Object[] objects) {
        boolean update = false;
        // Both the playlist and the cache service are required; otherwise false is returned at
        // once.
        if ((podcast.playlist != null) && (podcast.cacheService != null)) {
            final boolean clean = StorageUtils.isStorageReadable();
            final boolean download = StorageUtils.isExternalStorageAvailable();
            if (podcast.audioService != null) {
                // playing is true only when the service holds this screen's playlist; if it holds
                // another, no live state is written and every PLAYING or STREAMING record here is
                // stopped.
                boolean playing = podcast.playlist.matches(podcast.audioService.getPlaylist());
                final AudioItem current = (playing) ?
                                podcast.audioService.getCurrentItem() :
                                AudioItem.empty();

                final int itemCount = podcast.playlist.size();
                // isCancelled is tested before every item, so cancelling ends the pass early and
                // onPostExecute then leaves the list as it is.
                for (int i = 0; (i < itemCount) && (!isCancelled()); i++) {
                    AudioItem item = podcast.playlist.getItem(i);
                    if (item != null) {
                        String itemId = item.getId();
                        boolean isCurrent = item.isSameAs(current);
                        if (podcast.cacheService.contains(itemId)) {
                            CacheItem cacheItem = podcast.cacheService.getItem(itemId);
                            if (cacheItem.isCached()) {
                                // A cached record stays cached only if storage is readable and
                                // isCachedFileAvailable confirms the file; unreadable storage
                                // clears every cached item.
                                boolean active = (clean) && (podcast.isCachedFileAvailable(itemId));
                                if (!active) {
                                    podcast.cacheService.putBoolean(itemId, false);
                                    update = true;
                                }
                            }

                            CacheState cacheState = cacheItem.getState();
                            // Downloads start for QUEUED items only with external storage
                            // available, and only for downloadable items that are not live
                            // streams; this alone does not mark the list changed.
                            if ((download) && (cacheState == CacheState.QUEUED)) {
                                if ((item.isDownloadable()) && (!item.getTrackType().isLiveStream())) {
                                    podcast.cacheService.download(item.getId(), false, false);
                                }
                            } else if ((cacheState == CacheState.PLAYING) || (cacheState == CacheState.STREAMING)) {
                                // PLAYING and STREAMING are kept only for the item the service is
                                // playing from this playlist; any other such record becomes
                                // STOPPED.
                                if ((!playing) || (!isCurrent)) {
                                    podcast.cacheService.putState(itemId, CacheState.STOPPED);
                                    update = true;
                                }
                            }
                        }
                        // The live state is written even when the cache holds no record for this
                        // item.
                        if ((playing) && (isCurrent)) {
                            // isStreaming chooses STREAMING over PLAYING; a paused service gives
                            // PAUSED, and a stopped one leaves the record untouched.
                            if (podcast.audioService.isPlaying()) {
                                if (podcast.audioService.isStreaming()) {
                                    podcast.cacheService.putState(itemId, CacheState.STREAMING);
                                    update = true;
                                } else {
                                    podcast.cacheService.putState(itemId, CacheState.PLAYING);
                                    update = true;
                                }
                            } else if (podcast.audioService.isPaused()) {
                                podcast.cacheService.putState(itemId, CacheState.PAUSED);
                                update = true;
                            }
                        }
                    }
                }
            } else {
                // No audio service means only cached flags are checked; playback states and
                // downloads are left alone.
                final int itemCount = podcast.playlist.size();
                for (int i = 0; (i < itemCount) && (!isCancelled()); i++) {
                    AudioItem item = podcast.playlist.getItem(i);
                    if (item != null) {
                        String itemId = item.getId();
                        if (podcast.cacheService.contains(itemId)) {
                            CacheItem cacheItem = podcast.cacheService.getItem(itemId);
                            if (cacheItem.isCached()) {
                                boolean active = (clean) && (podcast.isCachedFileAvailable(itemId));
                                if (!active) {
                                    podcast.cacheService.putBoolean(itemId, false);
                                    update = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return new Boolean(update);
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean value = (Boolean) result;
        // A cancelled task, or a false result, means the adapter is not notified.
        if ((!isCancelled()) && (value.booleanValue()))  {
            BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected final void onCancelled() {
    }

}

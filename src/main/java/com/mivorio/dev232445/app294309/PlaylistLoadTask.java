/*
 * Background pass over the playlist that brings the cache service's per-item records in line with
 * the files and the player. It clears cached flags whose files are gone, starts downloads for
 * queued items, turns stale playing or streaming states into stopped, and writes the live state
 * for the item now playing. It returns whether any record changed, and onPostExecute refreshes the
 * list adapter only in that case.
 */
package com.mivorio.dev232445.app294309;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class PlaylistLoadTask extends AsyncTask {
    final Podcast6526 activity;

    public PlaylistLoadTask(Podcast6526 activity) {
        super();
        this.activity = activity;
    }

    @Override
    protected final Object doInBackground(Object params[]) {
        boolean adapterDirty = false;
        // Without a playlist or a cache service nothing is checked and the result is false.
        if(activity.playlist != null && activity.cacheService != null) {
            boolean useSd = StorageUtils.isExternalStorageAvailable();
            boolean writeable = StorageUtils.isExternalStorageAvailable();
            // With no audio service bound, only the stale cached flags are cleared, in the loop
            // further down.
            if(activity.audioService != null) {
                boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                AudioItem nowPlayingItem;
                // Every use of itemIsCurrentTrack below is also gated by isCurrentPlaylist, so the
                // item chosen here matters only when the playlists match.
                if(isCurrentPlaylist)
                    nowPlayingItem = activity.audioService.getCurrentItem();
                else
                    nowPlayingItem = AudioItem.empty();
                int totalItems = activity.playlist.size();
                // isCancelled is checked on each iteration, so a cancel stops the scan between
                // items and keeps the changes made so far.
                for(int position = 0; position < totalItems && !isCancelled(); position++) {
                    AudioItem item = activity.playlist.getItem(position);
                    if(item != null) {
                        String uri = item.getUri();
                        boolean itemIsCurrentTrack = item.isSameAs(nowPlayingItem);
                        if(activity.cacheService.contains(uri)) {
                            CacheItem cachedItem = activity.cacheService.getItem(uri);
                            // Clear a stale download flag unless the downloaded file is really there.
                            if(cachedItem.isCached() && !(useSd && activity.hasCachedFile(uri))) {
                                activity.cacheService.putBoolean(uri, false);
                                adapterDirty = true;
                            }
                            CacheState itemState = cachedItem.getState();
                            // Queued items start downloading only when external storage reports
                            // available, the item is downloadable and its track type is not a live
                            // stream.
                            if(writeable && itemState == CacheState.QUEUED) {
                                if(item.isDownloadable() && !item.getTrackType().isLiveStream()) {
                                    activity.cacheService.download(item.getUri(), false, false);
                                }
                            } else if((itemState == CacheState.PLAYING || itemState == CacheState.STREAMING) && (!isCurrentPlaylist || !itemIsCurrentTrack)) {
                                activity.cacheService.putState(uri, CacheState.STOPPED);
                                adapterDirty = true;
                            }
                        }
                        // The live state is written after the stale check, so the current item
                        // ends as streaming, playing or paused. If the service is neither playing
                        // nor paused, the item keeps its stored state.
                        if(isCurrentPlaylist && itemIsCurrentTrack) {
                            if(activity.audioService.isPlaying()) {
                                if(activity.audioService.isStreaming()) {
                                    activity.cacheService.putState(uri, CacheState.STREAMING);
                                    adapterDirty = true;
                                } else {
                                    activity.cacheService.putState(uri, CacheState.PLAYING);
                                    adapterDirty = true;
                                }
                            } else if(activity.audioService.isPaused()) {
                                activity.cacheService.putState(uri, CacheState.PAUSED);
                                adapterDirty = true;
                            }
                        }
                    }
                }

            } else {
                int totalItems = activity.playlist.size();
                for(int position = 0; position < totalItems && !isCancelled(); position++) {
                    AudioItem item = activity.playlist.getItem(position);
                    if(item != null) {
                        String uri = item.getUri();
                        if(activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).isCached() && !(useSd && activity.hasCachedFile(uri))) {
                            activity.cacheService.putBoolean(uri, false);
                            adapterDirty = true;
                        }
                    }
                }

            }
        }
        // The flag is boxed so onPostExecute can read it through the raw AsyncTask's Object
        // result.
        return new Boolean(adapterDirty);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object obj) {
        Boolean result = (Boolean)obj;
        // A cancelled task never touches the adapter, even if it changed records before stopping.
        if(!isCancelled()) {
            if(result.booleanValue()) {
                BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
            return;
        } else {
            return;
        }
    }
}

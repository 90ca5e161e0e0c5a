/*
 * Runs off the UI thread to reconcile each podcast playlist entry's cache record with storage,
 * network and the playback service. Per item it clears the cached flag when the file is gone,
 * starts downloads for QUEUED items while online, turns stale PLAYING or STREAMING records into
 * STOPPED, and writes the live state for the service's current item. Without a bound service only
 * the cached-flag check runs. The Boolean result tells onPostExecute whether the list needs
 * redrawing.
 */
package com.mivorio.dev232445.app294309;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.widget.BaseAdapter;

import java.io.File;

final class ExpandPlaylistTask extends AsyncTask {
    final Podcast6542 podcast;

    public ExpandPlaylistTask(Podcast6542 activity) {
        podcast = activity;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        // Set whenever a cache record is written; starting a queued download alone does not set
        // it.
        boolean updated = false;
        if(podcast.playlist != null && podcast.audioCacheService != null) {
            // Storage and network are sampled once, so every item in this pass is judged against
            // the same snapshot.
            boolean storageReady = StorageUtils.isExternalStorageAvailable();
            boolean networkReady = isNetworkAvailable();
            if(podcast.audioService != null) {
                Playlist audioPlaylist = podcast.audioService.getPlaylist();
                boolean samePlaylist = podcast.playlist.matches(audioPlaylist);
                AudioItem audioItem;
                // If the service plays another playlist, items are compared with an empty item
                // instead of the service's current one.
                if(samePlaylist) {
                    audioItem = podcast.audioService.getCurrentItem();
                } else {
                    audioItem = AudioItem.empty();
                }
                int totalItems = podcast.playlist.size();
                for(int i = 0; i < totalItems; i++) {
                    // Cancelling stops the loop between items; records already written stay
                    // written, and onPostExecute then skips the redraw.
                    if(isCancelled()) break;
                    AudioItem playlistItem = podcast.playlist.getItem(i);
                    if(playlistItem == null) continue;
                    String mediaFile = playlistItem.getId();
                    boolean sameItem = playlistItem.isSameAs(audioItem);
                    if(podcast.audioCacheService.contains(mediaFile)) {
                        CacheItem cacheItem = podcast.audioCacheService.getItem(mediaFile);
                        if(cacheItem.isCached()) {
                            // For example, with external storage unavailable storageReady is
                            // false, so every cached item has its flag cleared.
                            boolean active = storageReady && podcast.isDownloaded(mediaFile);
                            if(!active) {
                                podcast.audioCacheService.putBoolean(mediaFile, false);
                                updated = true;
                            }
                        }
                        CacheState cacheState = cacheItem.getState();
                        // A download starts only when online, the item is downloadable and no file
                        // exists yet at its cache location, so an item whose file is already there
                        // is not fetched again.
                        if(networkReady && cacheState == CacheState.QUEUED) {
                            if(playlistItem.isDownloadable() && !new File(podcast.audioCacheService.getLocation(mediaFile)).exists()) podcast.audioCacheService.download(playlistItem.getId(), false, false);
                        } else if(cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
                            // A PLAYING or STREAMING record on any item other than the service's
                            // current one in the same playlist is stale and becomes STOPPED.
                            if(!samePlaylist || !sameItem) {
                                podcast.audioCacheService.putState(mediaFile, CacheState.STOPPED);
                                updated = true;
                            }
                        }
                    }
                    // The service's current item gets its live state; if it is neither playing nor
                    // paused, its record is left alone.
                    if(samePlaylist && sameItem) {
                        if(podcast.audioService.isPlaying()) {
                            if(podcast.audioService.isStreaming()) {
                                podcast.audioCacheService.putState(mediaFile, CacheState.STREAMING);
                                updated = true;
                            } else {
                                podcast.audioCacheService.putState(mediaFile, CacheState.PLAYING);
                                updated = true;
                            }
                        } else if(podcast.audioService.isPaused()) {
                            podcast.audioCacheService.putState(mediaFile, CacheState.PAUSED);
                            updated = true;
                        }
                    }
                }
            } else {
                // Service isn't bound/running
                int totalItems = podcast.playlist.size();
                for(int i = 0; i < totalItems; i++) {
                    if(isCancelled()) break;
                    AudioItem playlistItem = podcast.playlist.getItem(i);
                    if(playlistItem == null) continue;
                    String mediaFile = playlistItem.getId();
                    if(podcast.audioCacheService.contains(mediaFile)) {
                        CacheItem cacheItem = podcast.audioCacheService.getItem(mediaFile);
                        if(cacheItem.isCached()) {
                            boolean active = storageReady && podcast.isDownloaded(mediaFile);
                            if(!active) {
                                podcast.audioCacheService.putBoolean(mediaFile, false);
                                updated = true;
                            }
                        }
                    }
                }
            }
        } else {
            if(podcast.playlist != null) {
                if(podcast.audioCacheService != null) {
                }
            }
        }
        return new Boolean(updated);
    }

    @Override
    protected final void onPostExecute(Object result) {
        boolean updated = (Boolean)result;
        if(!isCancelled() && updated) {
            BaseAdapter adapter = (BaseAdapter)podcast.getListAdapter();
            if(adapter != null) adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected final void onCancelled() {
    }

    /**
     * Returns false when the connectivity service or an active network is missing, or the active
     * network is not connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager)podcast.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}

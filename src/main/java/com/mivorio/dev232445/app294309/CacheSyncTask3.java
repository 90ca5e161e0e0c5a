package com.mivorio.dev232445.app294309;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

import java.io.File;

/**
 * Background check that brings cache records in line with the files on storage and the service's
 * playback state. It returns Boolean true when any record changed, so the list is redrawn.
 */
final class CacheSyncTask3 extends AsyncTask {
    private final Podcast6540 podcast;
    
    public CacheSyncTask3(Podcast6540 _podcast) {
        podcast = _podcast;
    }
    
    @Override
    protected final Object doInBackground(Object[] params) {
        // If we have a playlist assigned and a cache service available then proceed
        boolean ret = false;
        if (podcast.playlist != null && podcast.audioCacheService != null) {
            // Cache the flags for storage availability and writability
            boolean mediaexists =  StorageUtils.isExternalStorageAvailable();
            boolean writable = StorageUtils.isExternalStorageAvailable();
            
            // If we have an assigned service then do the same but coordinate with the
            // playing and current items.
            if (podcast.audioService != null) {
                // Determine if the service is playing the same playlist as we are
                boolean playing = podcast.playlist.matches(podcast.audioService.getPlaylist());
                // Get the item currently being played back
                AudioItem playingitem = playing ? podcast.audioService.getCurrentItem() : AudioItem.empty();
                // Iterate through the assigned playlist and verify cached status of each item
                int count = podcast.playlist.size();
                for (int i = 0; i < count; i++) {
                    // Cancellation is checked once per item. The item in progress still finishes,
                    // and ret keeps what was found so far.
                    if (isCancelled()) {
                        break;
                    }
                    // Get the playlist item
                    AudioItem item = podcast.playlist.getItem(i);
                    // isplaying is only used together with playing. So when another playlist is
                    // active, the empty item's match result never drives a state change.
                    if (item != null) {
                        // Get the URL
                        String url = item.getUri();
                        // Flag whether this item matches the one being played
                        boolean isplaying = item.isSameAs(playingitem);
                        // If the cache contains the file then verify its cached state and
                        // usage.
                        if (podcast.audioCacheService.contains(url)) {
                            // Get the record (flagged as cached does not mean the file
                            // is actually there).
                            CacheItem cache = podcast.audioCacheService.getItem(url);
                            // If it is flagged as cached then verify that media is available
                            // and file exists.
                            if (cache.isCached()) {
                                // When storage is unavailable the file counts as missing, and the
                                // cached flag is cleared.
                                boolean found = mediaexists ? podcast.isCachedFileAvailable(url) : false;
                                if (!found) {
                                    podcast.audioCacheService.putBoolean(url, false);
                                    ret = true;
                                }
                            }
                            
                            // If the state is queued then trigger a download if the item is
                            // downloadable and not yet downloaded.
                            CacheState state = cache.getState();
                            // Downloads start only on writable storage, so a QUEUED item on
                            // read-only storage stays queued. Starting a download does not set
                            // ret.
                            if (writable && state == CacheState.QUEUED) {
                                if (item.isDownloadable() && !new File(podcast.audioCacheService.getLocation(url)).exists()) {
                                    podcast.audioCacheService.download(item.getUri(), false, false);
                                }
                            }
                            // If the item is not the one being played then flag
                            // as stopped
                            else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                                // A PLAYING or STREAMING state left on any item other than the one
                                // the service is on is reset to STOPPED.
                                if (!playing || !isplaying) {
                                    podcast.audioCacheService.putState(url, CacheState.STOPPED);
                                    ret = true;
                                }
                            }
                        }
                        // Mirror the service's playback state on the item being played.
                        if (playing) {
                            // Runs whether or not contains(url) was true. While the service plays,
                            // ret becomes true on every run, so the list is redrawn each time.
                            if (isplaying) {
                                if (podcast.audioService.isPlaying()) {
                                    if (podcast.audioService.isStreaming()) {
                                        podcast.audioCacheService.putState(url, CacheState.STREAMING);
                                    }
                                    else {
                                        podcast.audioCacheService.putState(url, CacheState.PLAYING);
                                    }
                                    ret = true;
                                }
                                else if (podcast.audioService.isPaused()) {
                                    podcast.audioCacheService.putState(url, CacheState.PAUSED);
                                    ret = true;
                                }
                            }
                        }
                    }
                }
            }
            // No service is attached so we simply need to check if files exist and
            // readjust when they do not.
            else {
                // Without a playback service only the cached flags are checked, and playing states
                // are left as they are.
                int count = podcast.playlist.size();
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    // Get the playlist item
                    AudioItem item = podcast.playlist.getItem(i);
                    if (item != null) {
                        // Get the URL
                        String url = item.getUri();
                        // If the cache contains the file then verify its cached state.
                        if (podcast.audioCacheService.contains(url)) {
                            // Get the record (flagged as cached does not mean the file
                            // is actually there).
                            CacheItem cache = podcast.audioCacheService.getItem(url);
                            // If it is flagged as cached then verify that media is available
                            // and file exists.
                            if (cache.isCached()) {
                                boolean found = mediaexists ? podcast.isCachedFileAvailable(url) : false;
                                if (!found) {
                                    podcast.audioCacheService.putBoolean(url, false);
                                    ret = true;
                                }
                            }
                        }
                    }
                }           
            }
        }
        // Nothing to check without both a playlist and a cache service
        else {
            if (podcast.playlist != null) {
                if (podcast.audioCacheService != null) {
                    
                }
            }
        }
        // Provide the result
        return new Boolean(ret);
    }
    
    @Override
    protected final void onCancelled() {
        // A cancelled run does nothing, and the adapter is left untouched.
        return;
    }
    
    @Override
    protected final void onPostExecute(Object data) {
        final Boolean result = (Boolean) data;
        if (!isCancelled()) {
            // doInBackground always returns a non-null Boolean, so unboxing cannot throw here.
            if (result) {
                // getListAdapter must return a BaseAdapter or this cast throws.
                BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

/*
 * Background task that brings the cache service's per-item records in line with the playlist, the
 * files on storage and the playback service's current track, then makes the list redraw if any
 * record changed. doInBackground walks the playlist on a worker thread, writes corrections through
 * the cache service and returns whether it wrote anything. onPostExecute runs on the UI thread and
 * notifies the list adapter only when that result is true and the task was not cancelled. If the
 * podcast lacks either the playlist or the cache service, no record is touched and the result is
 * false.
 */
package com.mivorio.dev232445.app294309;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask extends AsyncTask {
    final Podcast6523 podcast;

    public CacheRefreshTask(Podcast6523 podcast) {
        this.podcast = podcast;
    }

    @Override
    protected final Object doInBackground(Object params[])
    {
        boolean canDownload;
        boolean changed;
        boolean storageReadable;
        changed = false;
        if(podcast.playlist != null && podcast.audioCacheService != null)
        {
            // Both storage checks are taken once before the loop, so every item in one run is
            // judged against the same snapshot.
            storageReadable = StorageUtils.isStorageReadable();
            canDownload = StorageUtils.isExternalStorageAvailable();
            if(podcast.audioService != null)
            {
                boolean isActivePlaylist;
                AudioItem currentItem;
                int i;
                // Only when this screen's playlist is the one the service holds can an item here
                // be the current track. Otherwise AudioItem.empty() is compared against, and
                // isCurrent is never used without isActivePlaylist anyway.
                if(podcast.playlist.matches(podcast.audioService.getPlaylist()))
                {
                    isActivePlaylist = true;
                    currentItem = podcast.audioService.getCurrentItem();
                } else
                {
                    isActivePlaylist = false;
                    currentItem = AudioItem.empty();
                }
                i = podcast.playlist.size();
                // Cancellation is checked before each item, so a cancelled refresh stops between
                // items and keeps the writes it already made.
                for(int j = 0; !isCancelled() && j < i; j++)
                {
                    AudioItem item = podcast.playlist.getItem(j);
                    if(item != null)
                    {
                        String s = item.getUri();
                        boolean isCurrent = item.isSameAs(currentItem);
                        if(podcast.audioCacheService.contains(s))
                        {
                            CacheItem cacheItem = podcast.audioCacheService.getItem(s);
                            if(cacheItem.isCached())
                            {
                                boolean fileAvailable;
                                // A record marked cached whose file is gone, or whose storage
                                // can't be read, is flipped to not cached.
                                if(storageReadable && podcast.isFileCached(s))
                                    fileAvailable = true;
                                else
                                    fileAvailable = false;
                                if(!fileAvailable)
                                {
                                    podcast.audioCacheService.putBoolean(s, false);
                                    changed = true;
                                }
                            }
                            CacheState state = cacheItem.getState();
                            // Queued items start downloading only when external storage is
                            // available and the item is downloadable and not a live stream.
                            // Otherwise they stay queued for a later run.
                            if(canDownload && state == CacheState.QUEUED)
                            {
                                if(item.isDownloadable() && !item.getTrackType().isLiveStream())
                                    podcast.audioCacheService.download(item.getUri(), false, false);
                            } else
                            if(state == CacheState.PLAYING || state == CacheState.STREAMING)
                            {
                                boolean isPlayingHere;
                                if(isActivePlaylist && isCurrent)
                                    isPlayingHere = true;
                                else
                                    isPlayingHere = false;
                                // A PLAYING or STREAMING mark on any item other than the service's
                                // current track is stale and is reset to STOPPED.
                                if(!isPlayingHere)
                                {
                                    podcast.audioCacheService.putState(s, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current track's state is then written from the live service, so it
                        // overrides the reset above. When the service is neither playing nor
                        // paused, the record is left as it is.
                        if(isActivePlaylist && isCurrent)
                        {
                            if(podcast.audioService.isPlaying())
                            {
                                if(podcast.audioService.isStreaming())
                                {
                                    podcast.audioCacheService.putState(s, CacheState.STREAMING);
                                    changed = true;
                                } else
                                {
                                    podcast.audioCacheService.putState(s, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else
                            if(podcast.audioService.isPaused())
                            {
                                podcast.audioCacheService.putState(s, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }

            } else
            {
                // Without a playback service, only the missing-file check runs and play states are
                // left untouched.
                int k = podcast.playlist.size();
                for(int l = 0; !isCancelled() && l < k; l++)
                {
                    AudioItem item = podcast.playlist.getItem(l);
                    if(item != null)
                    {
                        String url = item.getUri();
                        if(podcast.audioCacheService.contains(url) && podcast.audioCacheService.getItem(url).isCached())
                        {
                            boolean fileAvailable;
                            if(storageReadable && podcast.isFileCached(url))
                                fileAvailable = true;
                            else
                                fileAvailable = false;
                            if(!fileAvailable)
                            {
                                podcast.audioCacheService.putBoolean(url, false);
                                changed = true;
                            }
                        }
                    }
                }

            }
        } else
        {
            boolean ready;
            if(podcast.playlist != null && podcast.audioCacheService != null)
                ready = true;
            else
                ready = false;
            if(ready);
        }
        return new Boolean(changed);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object obj)
    {
        Boolean boolean1 = (Boolean)obj;
        // A cancelled task, or a run with no changes, leaves the list as it is.
        if(!isCancelled() && boolean1.booleanValue())
        {
            BaseAdapter baseadapter = (BaseAdapter)podcast.getListAdapter();
            if(baseadapter != null)
                baseadapter.notifyDataSetChanged();
        }
    }
}

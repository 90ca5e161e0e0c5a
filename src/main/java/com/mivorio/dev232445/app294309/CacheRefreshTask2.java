package com.mivorio.dev232445.app294309;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Background pass that brings cache entries in line with storage and with the player. It returns
 * Boolean true when any entry was written, so the list is redrawn.
 */
final class CacheRefreshTask2 extends AsyncTask<Object, Object, Object>
{
   /**
    * Override this method to perform a computation on a background thread. The specified parameters are the parameters
    * passed to {@link #execute} by the caller of this task.
    *
    * This method can call {@link #publishProgress} to publish updates on the UI thread.
    *
    * @param params The parameters of the task.
    * @return A result, defined by the subclass of this task.
    * @see #onPreExecute()
    * @see #onPostExecute
    * @see #publishProgress
    */
   @Override
   protected final Object doInBackground(final Object... params)
   {
      boolean updated = false;

      // Without both a playlist and a cache service nothing is checked and the result is false.
      if ((podcast.playlist != null) && (podcast.audioCacheService != null))
      {
         // Storage flags are read once before the loop, so a change during the pass is seen only
         // on the next run.
         final boolean storageInit = StorageUtils.isExternalStorageAvailable();
         final boolean storageAvailable = StorageUtils.isExternalStorageAvailable();

         if (podcast.audioService != null)
         {
            final boolean playingThis = podcast.playlist.matches(podcast.audioService.getPlaylist());
            // When this playlist is not the playing one, AudioItem.empty() is compared instead, so
            // no row counts as current.
            final AudioItem trackItem = (playingThis ? podcast.audioService.getCurrentItem() :  AudioItem.empty());

            // check every item in the list
            final int itemCount = podcast.playlist.size();
            // isCancelled is checked per item, so a cancel stops the pass between items.
            for (int i = 0; (i < itemCount) && !isCancelled(); i++)
            {
               final AudioItem item = podcast.playlist.getItem(i);
               if (item != null)
               {
                  final String audioUri = item.getUri();
                  // if the item is this item
                  final boolean itemThis = item.isSameAs(trackItem);

                  // Items without a cache entry skip the corrections but can still get a live
                  // state below.
                  if (podcast.audioCacheService.contains(audioUri))
                  {
                     final CacheItem state = podcast.audioCacheService.getItem(audioUri);
                     // check against storage availability and exists: if item should be saved on sdcard but
                     // storage is not available or file can't be found
                     if (state.isCached() && !(storageInit && podcast.isDownloaded(audioUri)))
                     {
                        // set data to not saved
                        podcast.audioCacheService.putBoolean(audioUri, false);
                        updated =  true;
                     }

                     // A QUEUED entry is re-requested only while storage is available. A PLAYING
                     // or STREAMING entry that is not the current item is reset to STOPPED.
                     final CacheState cacheState = state.getState();
                     // ensure saving correctly
                     if (storageAvailable && (cacheState == CacheState.QUEUED))
                     {
                        // ensure downloads enabled and not download only
                        if (item.isDownloadable() && !item.getTrackType().isLiveStream())
                        {
                           // re-add to download queue
                           podcast.audioCacheService.download(item.getUri(), false, false);
                        }
                     }
                     // if playing but this is not the current item
                     else if (((cacheState == CacheState.PLAYING) || (cacheState == CacheState.STREAMING)) &&
                              ((!playingThis) ||
                              (!itemThis)))
                     {
                        // set state to stopped
                        podcast.audioCacheService.putState(audioUri, CacheState.STOPPED);
                        updated =  true;
                     }
                  }

                  // current playing item?
                  if (playingThis && itemThis)
                  {
                     // A current item that is neither playing nor paused keeps its state. updated
                     // is set even when the state was already the same, so every run during
                     // playback redraws the list.
                     if (podcast.audioService.isPlaying())
                     {
                        if (podcast.audioService.isStreaming())
                        {
                           // playing and streaming
                           podcast.audioCacheService.putState(audioUri, CacheState.STREAMING);
                           updated =  true;
                        }
                        else
                        {
                           // playing an off-line item
                           podcast.audioCacheService.putState(audioUri, CacheState.PLAYING);
                           updated =  true;
                        }
                     }
                     else if (podcast.audioService.isPaused())
                     {
                        // paused
                        podcast.audioCacheService.putState(audioUri, CacheState.PAUSED);
                        updated =  true;
                     }
                  }
               }
            }
         }
         else
         {
            // need to check if files are still valid
            final int itemCount = podcast.playlist.size();
            // With no audio service nothing can be current, so only the saved-file check runs.
            for (int i = 0; (i < itemCount) && !isCancelled(); i++)
            {
               final AudioItem item = podcast.playlist.getItem(i);
               if (item != null)
               {
                  final String audioUri = item.getUri();
                  if (podcast.audioCacheService.contains(audioUri))
                  {
                     final CacheItem state = podcast.audioCacheService.getItem(audioUri);
                     // check against storage availability and exists: if item should be saved on sdcard but
                     // storage is not available or file can't be found
                     if (state.isCached() && !(storageInit && podcast.isDownloaded(audioUri)))
                     {
                        // set data to not saved
                        podcast.audioCacheService.putBoolean(audioUri, false);
                        updated =  true;
                     }
                  }
               }
            }
         }
      }
      else
      {
         if (podcast.playlist != null)
         {
            final AudioCacheService service = podcast.audioCacheService;
         }
      }

      return new Boolean(updated);
   }

   /**
    * Runs on the UI thread after {@link android.os.AsyncTask#cancel(boolean)} is invoked and
    * {@link #doInBackground(Object[])} has finished.
    *
    * @see #cancel(boolean)
    * @see #isCancelled()
    */
   @Override
   protected final void onCancelled()
   {
   }

   /**
    * onPostExecute.
    *
    * @param result the result
    */
   @Override
   protected final void onPostExecute(final Object result)
   {
      // doInBackground always returns a Boolean, so the unboxing below has a value.
      Boolean updated = (Boolean)result;
      // make sure we were not cancelled
      if (!isCancelled() && updated)
      {
         // need to refresh list to get item change
         final BaseAdapter adapter = (BaseAdapter)podcast.getListAdapter();
         // The list may have no adapter yet; the redraw is then skipped.
         if (adapter != null)
         {
            adapter.notifyDataSetChanged();
         }
      }
   }

   // Constructors
   /**
    * Instantiates a new cache refresh task2.
    *
    * @param podcast the podcast
    */
   public CacheRefreshTask2(final Podcast6529 podcast)
   {
      this.podcast = podcast;
   }

   final Podcast6529 podcast;
}

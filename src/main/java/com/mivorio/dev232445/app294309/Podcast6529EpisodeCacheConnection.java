package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the episode screen to the cache service. It loads the cache store and refreshes download
 * state, saved progress and menu items.
 */
final class Podcast6529EpisodeCacheConnection implements ServiceConnection
{
   /**
    * Called when a connection to the Service has been established, with the {@link android.os.IBinder} of the
    * communication channel to the Service.
    *
    * @param name    The concrete component name of the service that has been connected.
    * @param service The IBinder of the Service's communication channel,
    */
   @Override
   public final void onServiceConnected(final ComponentName name, final IBinder service)
   {
      episode.audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
      episode.cacheServiceBound = true;
      if (episode.audioCacheService != null)
      {
         // load the cache store
         episode.audioCacheService.playItem("Podcast6529_cache.dat");

         if (episode.playlist != null)
         {
            // trackIndex may be out of the list's range; a null item skips the refresh.
            final AudioItem item = episode.playlist.getItem(episode.trackIndex);
            if (item != null)
            {
               // get the data for this item from the cache store
               episode.refreshDownloadState(item.getUri());

               // if not current playing track
               if (episode.audioService != null)
               {
                  // Saved progress is loaded only when this episode is not the one playing, so the
                  // live player position is not overwritten.
                  if (!(episode.playlist.matches(episode.audioService.getPlaylist()) &&
                        (episode.audioService.getTrackIndex() == episode.trackIndex)))
                  {
                     episode.refreshProgress(item.getUri());
                  }
               }
               else
               {
                  // With no audio service nothing is playing, so saved progress is always loaded.
                  episode.refreshProgress(item.getUri());
               }
            }

            // update the menu items to enable or disable
            episode.updateDownloadMenuItems();
         }
      }
   }

   /**
    * Called when a connection to the Service has been lost.  This typically happens when the process hosting the
    * service has crashed or been killed.  This does <em>not</em> remove the ServiceConnection itself -- this binding to
    * the service will remain active, and you will receive a call to {@link #onServiceConnected} when the Service is
    * next running.
    *
    * @param name The concrete component name of the service whose connection has been lost.
    */
   @Override
   public final void onServiceDisconnected(final ComponentName name)
   {
      episode.cacheServiceBound = false;
      // Both the flag and the reference are cleared, so later null checks treat the cache as gone.
      episode.audioCacheService = null;
   }

   // Constructors
   /**
    * Instantiates a new podcast6529 episode cache connection.
    *
    * @param episode the episode
    */
   Podcast6529EpisodeCacheConnection(final Podcast6529_Episode episode)
   {
      this.episode = episode;
   }

   final Podcast6529_Episode episode;
}

package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the podcast screen to the audio service. It adopts a matching playlist or installs its
 * own, then starts the cache refresh.
 */
final class Podcast6530Connection implements ServiceConnection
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
      podcast.audioService = (AudioService)((ServiceBinder)service).getService();
      podcast.serviceBound = true;

      // initialize playlist if none is already running
      if ((podcast.playlist != null) && (podcast.audioService != null))
      {
         final Playlist serviceList = podcast.audioService.getPlaylist();
         // A non-empty service list that does not match is left untouched; only a missing or empty
         // one receives this playlist.
         if ((serviceList != null) && (serviceList.size() != 0))
         {
            // check list is same as current list
            if (podcast.playlist.matches(serviceList))
            {
               // The matching service list is adopted and prepared again. The adapter is pointed
               // at it so rows show its state.
               podcast.playlist = serviceList;
               podcast.audioService.prepare();
               podcast.audioService.setUseCache(true);

               // need to update adapter
               final PlaylistAdapter adapter = (PlaylistAdapter)podcast.getListAdapter();
               if (adapter != null)
               {
                  adapter.setPlaylist(serviceList);
               }
            }
         }
         else
         {
            podcast.audioService.setPlaylist(podcast.playlist);
            podcast.audioService.prepare();
            podcast.audioService.setUseCache(true);
         }

         // The cache refresh runs on every connect that has a local playlist.
         podcast.cacheLoadTask = new CacheStatusTask(podcast);
         podcast.cacheLoadTask.execute();
      }

      // The menu is rebuilt on every connect, even without a playlist.
      podcast.invalidateOptionsMenu();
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
      podcast.serviceBound = false;
   }

   // Constructors
   /**
    * Instantiates a new connection.
    *
    * @param podcast the podcast
    */
   Podcast6530Connection(final Podcast6530 podcast)
   {
      this.podcast = podcast;
   }

   final Podcast6530 podcast;
}

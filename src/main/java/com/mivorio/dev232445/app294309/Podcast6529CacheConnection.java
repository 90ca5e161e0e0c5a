package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the podcast screen to the cache service. It keeps the bound flag, stream persistence and
 * the adapter's status source in step with the connection.
 */
final class Podcast6529CacheConnection implements ServiceConnection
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
      // The binder must be a ServiceBinder whose service is an AudioCacheService, otherwise this
      // cast throws.
      podcast.audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
      podcast.cacheServiceBound = true;

      // load the cache store
      podcast.audioCacheService.playItem("Podcast6529_cache.dat");

      // if audio service is already bound - need to update cache with playlist
      if ((podcast.audioService != null) && (podcast.playlist != null) && podcast.playlist.matches(podcast.audioService
                                                                                                    .getPlaylist()))
      {
         // Persistence is switched on only when the audio service is already playing this same
         // playlist; any other list is left as it is.
         podcast.audioService.setUseCache(true);
      }

      // need to update adapter
      final PlaylistAdapter adapter = (PlaylistAdapter)podcast.getListAdapter();
      if (adapter != null)
      {
         // Rows can now read download state from the cache service.
         adapter.setStatusSource(podcast.audioCacheService);
      }

      // Runs last, so the refresh sees the cache service and the adapter already wired up.
      podcast.startCacheRefresh();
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
      podcast.cacheServiceBound = false;
      podcast.statusSource = null;

      // need to update adapter
      final PlaylistAdapter adapter = (PlaylistAdapter)podcast.getListAdapter();
      if (adapter != null)
      {
         // Rows stop reading status from a service that is no longer connected.
         adapter.setStatusSource(null);
      }
   }

   // Constructors
   /**
    * Instantiates a new cache connection.
    *
    * @param podcast the podcast
    */
   Podcast6529CacheConnection(final Podcast6529 podcast)
   {
      this.podcast = podcast;
   }

   final Podcast6529 podcast;
}

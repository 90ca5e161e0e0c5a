package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the episode screen to the audio service. It adopts or installs a playlist and refreshes
 * the playback controls.
 */
final class Podcast6529EpisodeConnection implements ServiceConnection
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
      episode.audioService = (AudioService)((ServiceBinder)service).getService();
      // If getService gives null, the bound flag stays false and nothing else runs.
      if (episode.audioService != null)
      {
         episode.audioServiceBound = true;
         episode.refreshPlaybackUi();

         if (episode.playlist != null)
         {
            final Playlist serviceList = episode.audioService.getPlaylist();
            if ((serviceList != null) && (serviceList.size() != 0))
            {
               // A matching service list replaces the local one, so both refer to the same object
               // and its state.
               if (episode.playlist.matches(serviceList))
               {
                  episode.playlist = serviceList;
               }
               else
               {
                  // if not already playing - set the list and prepare to play
                  if ((serviceList.getState() != PlaybackState.Preparing) &&
                      (serviceList.getState() != PlaybackState.Playing) &&
                      (serviceList.getState() != PlaybackState.Paused))
                  {
                     // A different list is pushed only when the service is not preparing, playing
                     // or paused. This connection never interrupts an active session.
                     episode.audioService.setPlaylist(episode.playlist);
                     episode.audioService.prepare();
                  }
               }
            }
            else
            {
               // A missing or empty service list gets this episode's list installed and prepared.
               episode.audioService.setPlaylist(episode.playlist);
               episode.audioService.prepare();
            }
            episode.invalidateOptionsMenu();
            // After the match above, the current index may come from the service's list.
            if ((episode.audioService != null) && (episode.playlist.getCurrentIndex() == episode.trackIndex))
            {
               // check whether we are paused at this item
               if (episode.audioService.state == PlaybackState.Paused)
               {
                  final AudioItem trackItem = episode.playlist.getCurrentItem();
                  if ((trackItem != null) && trackItem.isSameAs(episode.audioService.getCurrentItem()))
                  {
                     // Loading is hidden only when the player is paused on this very item.
                     episode.hideLoading();
                  }
               }
            }
         }
         else
         {
            final Playlist serviceList = episode.audioService.getPlaylist();
            // With no local playlist, the service's list is adopted only when it is non-empty and
            // the service type is 2.
            if ((serviceList != null) && (serviceList.size() > 0) && (episode.audioService.getStatus() == 2))
            {
               final String className = episode.getClass().getName();
               // The owner must match by exact class name, or its owner name must be contained in
               // the class name.
               if (className.equals(serviceList.getActivityClassName()) || className.contains(serviceList.getId()))
               {
                  episode.playlist = serviceList;
                  // The screen moves to the track the service list is currently on.
                  episode.showTrack(episode.playlist.getCurrentIndex());
               }
            }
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
      // Both the flag and the reference are cleared, so later null checks treat the service as
      // gone.
      episode.audioServiceBound = false;
      episode.audioService = null;
   }

   // Constructors
   /**
    * Instantiates a new podcast6529 episode connection.
    *
    * @param episode the episode
    */
   Podcast6529EpisodeConnection(final Podcast6529_Episode episode)
   {
      this.episode = episode;
   }

   final Podcast6529_Episode episode;
}

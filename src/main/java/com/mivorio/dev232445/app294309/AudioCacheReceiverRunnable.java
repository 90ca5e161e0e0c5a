package com.mivorio.dev232445.app294309;

/**
 * Refreshes the episode's download status from player and cache state, then its menu items.
 */
final class AudioCacheReceiverRunnable implements Runnable
{
   /**
    * Runs the action that should be performed.
    */
   @Override
   public final void run()
   {
      if (receiver.episode.audioService != null)
      {
         // check for current episode
         if (receiver.episode.audioService.isPlaying())
         {
            receiver.episode.setStatus(CacheState.PLAYING);
         }
         else if (receiver.episode.audioService.isPaused())
         {
            receiver.episode.setStatus(CacheState.PAUSED);
         }
         // check if being cached
         else if (receiver.episode.audioCacheService != null)
         {
            receiver.episode.setStatus(receiver.episode.audioCacheService.getState(receiver.episode
                                                                                                    .getCurrentUri()));
         }
      }
      else if (receiver.episode.audioCacheService != null)
      {
         // try just setting the current state
         receiver.episode.setStatus(receiver.episode.audioCacheService.getState(receiver.episode
                                                                                                 .getCurrentUri()));
      }

      // update the menu items
      receiver.episode.updateDownloadMenuItems();
   }

   // Constructors
   /**
    * Instantiates a new audio cache receiver runnable.
    * 
    * @param receiver Host episode of receiver
    */
   AudioCacheReceiverRunnable(final Podcast6529_Episode.AudioCacheServiceReceiver receiver)
   {
      this.receiver = receiver;
   }

   final Podcast6529_Episode.AudioCacheServiceReceiver receiver;
}

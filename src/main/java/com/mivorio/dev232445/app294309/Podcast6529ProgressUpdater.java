package com.mivorio.dev232445.app294309;

/**
 * Updates the seek bar and time label from the player position. It reposts itself every 1000 ms
 * while playing.
 */
final class Podcast6529ProgressUpdater implements Runnable
{
   /**
    * Runs the action that should be performed.
    */
   @Override
   public final void run()
   {
      if (podcast.audioService != null)
      {
         if (podcast.seekBar != null)
         {
            final int currentPosition = podcast.audioService.getPosition();
            // A position of -1 means the player has none, and the label then falls back to "0:00".
            if (currentPosition != -1)
            {
               podcast.seekBar.setProgress(currentPosition);
               podcast.setCurrentTime(FormatUtils.formatDurationMillis(currentPosition));
            }
            else
            {
               podcast.seekBar.setProgress(currentPosition);
               podcast.setCurrentTime("0:00");
            }

            // only update if playing
            if (podcast.audioService.isPlaying())
            {
               // Posting stops once playback stops, so the loop ends on pause or stop and must be
               // posted again to restart.
               podcast.seekBar.postDelayed(podcast.updateRunnable, 1000);
            }
         }
         else
         {
            // Without a seek bar there is nothing to update.
         }
      }
   }

   // Constructors
   /**
    * Instantiates a new progress updater.
    *
    * @param podcast the podcast
    */
   Podcast6529ProgressUpdater(final Podcast6529 podcast)
   {
      this.podcast = podcast;
   }

   final Podcast6529 podcast;
}

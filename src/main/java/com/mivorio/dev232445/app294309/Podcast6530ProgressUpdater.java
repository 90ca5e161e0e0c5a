package com.mivorio.dev232445.app294309;

/**
 * Updates the progress bar and time label from the player position. It reposts itself every 1000
 * ms while playing.
 */
final class Podcast6530ProgressUpdater implements Runnable
{
   /**
    * Runs the action that should be performed.
    */
   @Override
   public final void run()
   {
      if (podcast.audioService != null)
      {
         if (podcast.progressBar != null)
         {
            final int currentPosition = podcast.audioService.getPosition();
            // A position of -1 means the player has none, and the label then falls back to "0:00".
            if (currentPosition != -1)
            {
               podcast.progressBar.setProgress(currentPosition);
               podcast.setCurrentTime(FormatUtils.formatDurationMillis(currentPosition));
            }
            else
            {
               podcast.progressBar.setProgress(currentPosition);
               podcast.setCurrentTime("0:00");
            }

            // only update if playing
            if (podcast.audioService.isPlaying())
            {
               // Posting stops once playback stops, so the loop ends on pause or stop and must be
               // posted again to restart.
               podcast.progressBar.postDelayed(podcast.updateRunnable, 1000);
            }
         }
         else
         {
            // Without a progress bar there is nothing to update.
         }
      }
   }

   // Constructors
   /**
    * Instantiates a new progress updater.
    *
    * @param podcast the podcast
    */
   Podcast6530ProgressUpdater(final Podcast6530 podcast)
   {
      this.podcast = podcast;
   }

   final Podcast6530 podcast;
}

/*
 * Updates the episode's seek bar and current-time label from the audio service, then re-posts
 * episode.progressUpdater on the seek bar every 1000 ms while playback continues. When paused, it
 * refreshes once and does not post again.
 */
package com.mivorio.dev232445.app294309;

final class Podcast6529EpisodeProgressUpdater implements Runnable
{
   /**
    * Runs the action that should be performed.
    */
   @Override
   public final void run()
   {
      if ((episode.seekBar != null) && (episode.audioService != null))
      {
         if ((episode.audioService.isPlaying()) || (episode.audioService.isPaused()))
         {
            // The position is shown only if this episode's playlist matches the service's and the
            // service is on this episode's trackIndex.
            final boolean current = ((episode.playlist != null) &&
                                     episode.playlist.matches(episode.audioService.getPlaylist()) &&
                                     (episode.audioService.getTrackIndex() == episode.trackIndex));
            if (current)
            {
               final int currentPosition = episode.audioService.getPosition();
               // A zero or negative position, such as -1, resets the bar to 0 and the label to
               // "0:00".
               if (currentPosition > 0)
               {
                  episode.seekBar.setProgress(currentPosition);
                  episode.setCurrentTime(FormatUtils.formatDurationMillis(currentPosition));
               }
               else
               {
                  episode.seekBar.setProgress(0);
                  episode.setCurrentTime("0:00");
               }
            }

            // only update if playing
            if (episode.audioService.isPlaying())
            {
               // Not re-posting once playback stops ends the loop.
               episode.seekBar.postDelayed(episode.progressUpdater, 1000);
            }
         }
      }
   }

   // Constructors
   /**
    * Instantiates a new podcast6529 episode progress updater.
    *
    * @param episode the episode
    */
   Podcast6529EpisodeProgressUpdater(final Podcast6529_Episode episode)
   {
      this.episode = episode;
   }

   final Podcast6529_Episode episode;
}

package com.mivorio.dev232445.app294309;

import android.view.View;

/**
 * Class used to blink the current time.
 */
final class Podcast6529EpisodeBlinkTask implements Runnable
{
   /**
    * Runs the action that should be performed.
    */
   @Override
   public final void run()
   {
      // seeking is the blink phase. The label is shown when it is true and hidden when false,
      // then the phase flips, so each run toggles it.
      if (episode.currentTimeText != null)
      {
         if (episode.seeking)
         {
            episode.currentTimeText.setVisibility(View.VISIBLE);
         }
         else
         {
            episode.currentTimeText.setVisibility(View.INVISIBLE);
         }
         episode.seeking = !episode.seeking;
      }
   }

   // Constructors
   /**
    * Instantiates a new podcast6529 episode blink task.
    *
    * @param episode the episode
    */
   Podcast6529EpisodeBlinkTask(final Podcast6529_Episode episode)
   {
      this.episode = episode;
   }

   final Podcast6529_Episode episode;
}

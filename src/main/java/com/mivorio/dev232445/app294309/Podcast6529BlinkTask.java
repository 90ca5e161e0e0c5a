package com.mivorio.dev232445.app294309;

import android.view.View;

/**
 * pendingSave is the blink phase here. Each run shows the view when it is true and hides it when
 * false, then flips it, so repeated runs toggle visibility.
 */
final class Podcast6529BlinkTask implements Runnable
{
   /**
    * Runs the action that should be performed.
    */
   @Override
   public final void run()
   {
      if (podcast.currentTimeView != null)
      {
         if (podcast.pendingSave)
         {
            podcast.currentTimeView.setVisibility(View.VISIBLE);
         }
         else
         {
            podcast.currentTimeView.setVisibility(View.INVISIBLE);
         }
         podcast.pendingSave = !podcast.pendingSave;
      }
   }

   // Constructors
   /**
    * Instantiates a new blink task.
    *
    * @param podcast the podcast
    */
   Podcast6529BlinkTask(final Podcast6529 podcast)
   {
      this.podcast = podcast;
   }

   final Podcast6529 podcast;
}

package com.mivorio.dev232445.app294309;

import android.view.View;

/**
 * pendingUpdate is the blink phase here. Each run shows the view when it is true and hides it when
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
         if (podcast.pendingUpdate)
         {
            podcast.currentTimeView.setVisibility(View.VISIBLE);
         }
         else
         {
            podcast.currentTimeView.setVisibility(View.INVISIBLE);
         }
         podcast.pendingUpdate = !podcast.pendingUpdate;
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

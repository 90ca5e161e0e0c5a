package com.mivorio.dev232445.app294309;

import android.view.View;

/**
 * trackInfoLoading is the blink phase here. Each run shows the view when it is true and hides it
 * when false, then flips it, so repeated runs toggle visibility.
 */
final class Podcast6530BlinkTask implements Runnable
{
   /**
    * Runs the action that should be performed.
    */
   @Override
   public final void run()
   {
      if (podcast.timeCurrentView != null)
      {
         if (podcast.trackInfoLoading)
         {
            podcast.timeCurrentView.setVisibility(View.VISIBLE);
         }
         else
         {
            podcast.timeCurrentView.setVisibility(View.INVISIBLE);
         }
         podcast.trackInfoLoading = !podcast.trackInfoLoading;
      }
   }

   // Constructors
   /**
    * Instantiates a new podcast6530 blink task.
    *
    * @param podcast the podcast
    */
   Podcast6530BlinkTask(final Podcast6530 podcast)
   {
      this.podcast = podcast;
   }

   final Podcast6530 podcast;
}

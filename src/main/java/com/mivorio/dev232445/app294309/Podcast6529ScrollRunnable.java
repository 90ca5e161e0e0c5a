package com.mivorio.dev232445.app294309;

import android.widget.ScrollView;

final class Podcast6529ScrollRunnable implements Runnable
{
   /**
    * Runs the action that should be performed.
    */
   @Override
   public final void run()
   {
      // Only the vertical position is restored; the horizontal scroll is always set to 0.
      view.scrollTo(0, podcast.trackInfoScrollY);
   }

   // Constructors
   /**
    * Instantiates a new scroll runnable.
    *
    * @param podcast the podcast
    * @param view    the view
    */
   Podcast6529ScrollRunnable(final Podcast6529 podcast, final ScrollView view)
   {
      this.podcast = podcast;
      this.view = view;
   }

   final Podcast6529 podcast;
   final ScrollView view;
}

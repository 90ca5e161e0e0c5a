package com.mivorio.dev232445.app294309;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast in place of the track info. podcast must be a live
 * Context for the toast.
 */
final class Podcast6529ErrorToast implements Runnable
{
   /**
    * Runs the action that should be performed.
    */
   @Override
   public final void run()
   {
      // get rid of loading dialog
      podcast.removeDialog(3);

      // display a toast
      Toast.makeText(podcast, "Unable to get track info for that item.", Toast.LENGTH_LONG).show();
   }

   // Constructors
   /**
    * Instantiates a new podcast6529 error toast.
    *
    * @param podcast the podcast
    */
   Podcast6529ErrorToast(final Podcast6529 podcast)
   {
      this.podcast = podcast;
   }

   final Podcast6529 podcast;
}

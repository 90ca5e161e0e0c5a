package com.mivorio.dev232445.app294309;

import android.content.DialogInterface;

/**
 * Listener used to make sure the podcast's showingTrackInfo flag is cleared when the dialog is cancelled.
 */
final class Podcast6529DismissListener implements DialogInterface.OnCancelListener
{
   /**
    * This method will be invoked when the dialog is canceled.
    *
    * @param dialog The dialog that was canceled will be passed into the method.
    */
   @Override
   public final void onCancel(final DialogInterface dialog)
   {
      // Cancelling the dialog must clear the flag, otherwise showingTrackInfo stays true after the
      // dialog is gone.
      podcast.showingTrackInfo = false;
   }

   // Constructors
   /**
    * Instantiates a new podcast6529 dismiss listener.
    *
    * @param podcast the podcast
    */
   Podcast6529DismissListener(final Podcast6529 podcast)
   {
      this.podcast = podcast;
   }

   final Podcast6529 podcast;
}

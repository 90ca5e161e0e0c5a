package com.mivorio.dev232445.app294309;

import android.content.DialogInterface;

/**
 * Listener used to cancel the track info task if it has not completed by the time the dialog has been cancelled.
 */
final class Podcast6529CancelListener implements DialogInterface.OnCancelListener
{
   /**
    * This method will be invoked when the dialog is canceled.
    *
    * @param dialog The dialog that was canceled will be passed into the method.
    */
   @Override
   public final void onCancel(final DialogInterface dialog)
   {
      // Does nothing once the task reference is cleared, so a cancel after results have arrived
      // has no effect.
      if (podcast.trackInfoTask != null)
      {
         // cancel(true) may interrupt the running background work. The reference is then dropped,
         // the blink stopped and dialog 3 removed.
         podcast.trackInfoTask.cancel(true);
         podcast.pendingTrackInfoItem = null;
         podcast.trackInfoTask = null;
         podcast.removeDialog(3);
      }
   }

   // Constructors
   /**
    * Instantiates a new podcast6529 cancel listener.
    *
    * @param podcast the podcast
    */
   Podcast6529CancelListener(final Podcast6529 podcast)
   {
      this.podcast = podcast;
   }

   final Podcast6529 podcast;
}

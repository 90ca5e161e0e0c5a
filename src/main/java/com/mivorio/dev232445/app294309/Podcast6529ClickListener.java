package com.mivorio.dev232445.app294309;

import android.content.DialogInterface;

/**
 * Listener used to make sure the podcast's showingTrackInfo flag is cleared when a dialog button is clicked.
 */
final class Podcast6529ClickListener implements DialogInterface.OnClickListener
{
   /**
    * onClick.
    *
    * @param dialog the dialog
    * @param which  the which
    */
   @Override
   public final void onClick(final DialogInterface dialog, final int which)
   {
      // Any button clears the flag; which is ignored, so every button exit resets it the same way.
      podcast.showingTrackInfo = false;
   }

   // Constructors
   /**
    * Instantiates a new podcast6529 click listener.
    *
    * @param podcast the podcast
    */
   Podcast6529ClickListener(final Podcast6529 podcast)
   {
      this.podcast = podcast;
   }

   final Podcast6529 podcast;
}

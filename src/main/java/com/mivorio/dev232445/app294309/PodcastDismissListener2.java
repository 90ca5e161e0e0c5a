/*
 * Clears the podcast's showingTrackInfo flag on any button click in its dialog, whichever button
 * was pressed.
 */
package com.mivorio.dev232445.app294309;

import android.content.DialogInterface;

final class PodcastDismissListener2 implements DialogInterface.OnClickListener {
   final Podcast6541 podcast;

   PodcastDismissListener2(Podcast6541 podcast) {
      this.podcast = podcast;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      this.podcast.showingTrackInfo = false;
   }
}

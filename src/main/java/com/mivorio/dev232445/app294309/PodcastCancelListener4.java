/*
 * Clears the podcast's showingTrackInfo flag when its dialog is cancelled, such as by the back
 * key.
 */
package com.mivorio.dev232445.app294309;

import android.content.DialogInterface;

final class PodcastCancelListener4 implements DialogInterface.OnCancelListener {
   final Podcast6541 podcast;

   PodcastCancelListener4(Podcast6541 podcast) {
      this.podcast = podcast;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      this.podcast.showingTrackInfo = false;
   }
}

/*
 * Blinks the playlist screen's current time text, using pendingTrackInfo as the on/off phase;
 * nothing happens while the view is null.
 */
package com.mivorio.dev232445.app294309;

import android.view.View;

// Toggles the visibility of the current time text on each run.
final class PodcastBlinker2 implements Runnable {
   final Podcast6542 podcast;

   PodcastBlinker2(Podcast6542 podcast) {
      this.podcast = podcast;
   }

   @Override
   public final void run() {
      if (this.podcast.timeCurrentView != null) {
         if (this.podcast.pendingTrackInfo) {
            this.podcast.timeCurrentView.setVisibility(View.VISIBLE);
         } else {
            this.podcast.timeCurrentView.setVisibility(View.INVISIBLE);
         }

         // The flag is flipped after it is read, so runs alternate between hiding and showing the
         // text.
         this.podcast.pendingTrackInfo = !this.podcast.pendingTrackInfo?true:false;
      }

   }
}

/*
 * Blinks the episode's current time text by using the initialized flag as the on/off phase.
 * Nothing happens while the text view is null.
 */
package com.mivorio.dev232445.app294309;

import android.view.View;

// Toggles the visibility of the current time text on each run.
final class EpisodeBlinker implements Runnable {
   final Podcast6541_Episode episode;

   EpisodeBlinker(Podcast6541_Episode episode) {
      this.episode = episode;
   }

   @Override
   public final void run() {
      if (this.episode.currentTimeText != null) {
         if (this.episode.initialized) {
            this.episode.currentTimeText.setVisibility(View.VISIBLE);
         } else {
            this.episode.currentTimeText.setVisibility(View.INVISIBLE);
         }

         // The flag is flipped after it is read, so a run with it false hides the text and the
         // next run shows it.
         this.episode.initialized = !this.episode.initialized?true:false;
      }

   }
}

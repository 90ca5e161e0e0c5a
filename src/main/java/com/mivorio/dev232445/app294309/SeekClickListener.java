/*
 * Click handler that calls the episode's playMode method with the episode's own playMode field,
 * read at click time.
 */
package com.mivorio.dev232445.app294309;

import android.view.View;

final class SeekClickListener implements View.OnClickListener {
   final Podcast6541_Episode episode;

   private SeekClickListener(Podcast6541_Episode episode) {
      this.episode = episode;
   }

   SeekClickListener(Podcast6541_Episode episode, byte marker) {
      this(episode);
   }

   @Override
   public final void onClick(View view) {
      this.episode.playMode(this.episode.playMode);
   }
}

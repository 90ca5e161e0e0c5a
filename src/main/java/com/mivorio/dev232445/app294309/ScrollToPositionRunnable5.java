/*
 * Restores the vertical offset saved in trackInfoScrollY on the given ScrollView, keeping x at 0;
 * freshly loaded info sets that offset to 0.
 */
package com.mivorio.dev232445.app294309;

import android.widget.ScrollView;

final class ScrollToPositionRunnable5 implements Runnable {
   final ScrollView view;
   final Podcast6541 podcast;

   ScrollToPositionRunnable5(Podcast6541 podcast, ScrollView view) {
      this.podcast = podcast;
      this.view = view;
   }

   @Override
   public final void run() {
      this.view.scrollTo(0, this.podcast.trackInfoScrollY);
   }
}

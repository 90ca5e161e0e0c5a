/*
 * Removes dialog 3 and shows a toast saying track info couldn't be fetched; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev232445.app294309;

import android.widget.Toast;

final class TrackInfoErrorRunnable3 implements Runnable {
   final Podcast6541 podcast;

   TrackInfoErrorRunnable3(Podcast6541 podcast) {
      this.podcast = podcast;
   }

   @Override
   public final void run() {
      this.podcast.removeDialog(3);
      Toast.makeText(this.podcast, "Unable to get track info for that item.", 1).show();
   }
}

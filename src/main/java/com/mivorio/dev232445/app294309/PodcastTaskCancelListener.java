package com.mivorio.dev232445.app294309;

import android.content.DialogInterface;

final class PodcastTaskCancelListener implements DialogInterface.OnCancelListener {
   final Podcast6541 podcast;

   PodcastTaskCancelListener(Podcast6541 podcast) {
      this.podcast = podcast;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      // Without a task nothing happens; cancel(true) may interrupt it before the info is reset and
      // dialog 3 is removed.
      if (this.podcast.refreshTask != null) {
         this.podcast.refreshTask.cancel(true);
         Podcast6541.updateTrackInfo(this.podcast);
         Podcast6541.clearTrackInfo(this.podcast);
         this.podcast.removeDialog(3);
      }

   }
}

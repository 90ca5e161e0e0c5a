/*
 * When its dialog is cancelled, cancels a running track info task with interruption, forgets the
 * task and its item, and removes dialog 3. With no task running it does nothing.
 */
package com.mivorio.dev232445.app294309;

import android.content.DialogInterface;

final class PodcastTaskCancelListener implements DialogInterface.OnCancelListener {
   final Podcast6541 podcast;

   PodcastTaskCancelListener(Podcast6541 podcast) {
      this.podcast = podcast;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      if (this.podcast.trackInfoTask != null) {
         this.podcast.trackInfoTask.cancel(true);
         this.podcast.trackInfoItem = null;
         this.podcast.trackInfoTask = null;
         this.podcast.removeDialog(3);
      }

   }
}

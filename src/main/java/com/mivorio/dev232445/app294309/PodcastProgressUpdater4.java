/*
 * Polls the audio service once a second to update the podcast list's progress bar and time text.
 * It reposts itself through pendingRunnable only while playing, so a pause or stop ends the loop.
 */
package com.mivorio.dev232445.app294309;

final class PodcastProgressUpdater4 implements Runnable {
   final Podcast6541 podcast;

   PodcastProgressUpdater4(Podcast6541 podcast) {
      this.podcast = podcast;
   }

   @Override
   public final void run() {
      if (this.podcast.audioService != null) {
         if (this.podcast.progressBar != null) {
            int progress = this.podcast.audioService.getPosition();
            // A position of -1 still goes to the bar but shows 0:00 as text; any other value,
            // including 0, is formatted for display.
            if (progress != -1) {
               this.podcast.progressBar.setProgress(progress);
               this.podcast.setTimeCurrentText(FormatUtils.formatDurationMillis(progress));
            } else {
               this.podcast.progressBar.setProgress(progress);
               this.podcast.setTimeCurrentText("0:00");
            }

            if (this.podcast.audioService.isPlaying()) {
               this.podcast.progressBar.postDelayed(this.podcast.pendingRunnable, 1000L);
            }
         } else {
            // Without a progress bar there is nothing to update.
         }
      }

   }
}

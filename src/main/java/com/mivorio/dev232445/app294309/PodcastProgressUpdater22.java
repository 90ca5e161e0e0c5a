/*
 * Polls the audio service once a second to update the playlist screen's seek bar and time text. It
 * reposts itself through scrollRunnable only while playing, so a pause or stop ends the loop.
 */
package com.mivorio.dev232445.app294309;

final class PodcastProgressUpdater22 implements Runnable {
   final Podcast6542 podcast;

   PodcastProgressUpdater22(Podcast6542 podcast) {
      this.podcast = podcast;
   }

   @Override
   public final void run() {
      if (this.podcast.audioService != null) {
         if (this.podcast.seekBar != null) {
            int progress = this.podcast.audioService.getPosition();
            // A position of -1 still goes to the bar but shows 0:00 as text; any other value,
            // including 0, is formatted, e.g. 65000 becomes the text for 65 seconds.
            if (progress != -1) {
               this.podcast.seekBar.setProgress(progress);
               this.podcast.setCurrentTime(FormatUtils.formatDurationMillis(progress));
            } else {
               this.podcast.seekBar.setProgress(progress);
               this.podcast.setCurrentTime("0:00");
            }

            if (this.podcast.audioService.isPlaying()) {
               this.podcast.seekBar.postDelayed(this.podcast.scrollRunnable, 1000L);
            }
         } else {
            // Without a seek bar there is nothing to update.
         }
      }

   }
}

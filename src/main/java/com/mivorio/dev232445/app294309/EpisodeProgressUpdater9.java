/*
 * Polls the audio service once a second to move the episode seek bar and elapsed time while audio
 * plays. It reposts itself through positionUpdater only while playing, so pausing ends the loop
 * after one last update.
 */
package com.mivorio.dev232445.app294309;

final class EpisodeProgressUpdater9 implements Runnable {
   final Podcast6541_Episode episode;

   EpisodeProgressUpdater9(Podcast6541_Episode episode) {
      this.episode = episode;
   }

   @Override
   public final void run() {
      if (this.episode.seekBar != null && this.episode.audioService != null && (this.episode.audioService.isPlaying() || this.episode.audioService.isPaused())) {
         boolean sameAsPlaylist = this.episode.playlist != null && this.episode.playlist.matches(this.episode.audioService.getPlaylist());
         boolean samePath = sameAsPlaylist && this.episode.audioService.getTrackIndex() == this.episode.currentTrack;
         // Progress is shown only when the service holds this playlist at currentTrack; otherwise
         // the bar is left alone, but the loop still reposts while playing.
         if (samePath) {
            int progress = this.episode.audioService.getPosition();
            // A zero or negative position is shown as 0:00 with the bar at 0.
            if (progress <= 0) {
               this.episode.seekBar.setProgress(0);
               this.episode.setCurrentTime("0:00");
            } else {
               this.episode.seekBar.setProgress(progress);
               this.episode.setCurrentTime(FormatUtils.formatDurationMillis(progress));
            }
         }

         if (this.episode.audioService.isPlaying()) {
            this.episode.seekBar.postDelayed(this.episode.positionUpdater, 1000L);
         }
      }

   }
}

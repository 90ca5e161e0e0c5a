/*
 * Applies user drags of the episode seek bar: it seeks playback when the service is on the shown
 * track, and in every case updates the time text and saves the position in the cache service under
 * the current URI.
 */
package com.mivorio.dev232445.app294309;

import android.widget.SeekBar;

final class EpisodeSeekBarListener7 implements SeekBar.OnSeekBarChangeListener {
   final Podcast6541_Episode episode;

   EpisodeSeekBarListener7(Podcast6541_Episode episode) {
      this.episode = episode;
   }

   @Override
   public final void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
      // setProgress calls made in code arrive with fromUser false and are ignored, so the
      // once-a-second updater never triggers seeks.
      if (fromUser && this.episode.audioService != null) {
         boolean sameAsPlaylist = this.episode.playlist != null && this.episode.playlist.matches(this.episode.audioService.getPlaylist());
         boolean samePath = sameAsPlaylist && this.episode.audioService.getTrackIndex() == this.episode.currentTrack;
         // The seek goes to the service only when it holds this playlist at currentTrack.
         if (samePath) {
            this.episode.audioService.seekTo(value);
         }

         this.episode.setCurrentTime(FormatUtils.formatDurationMillis(value));
         if (this.episode.audioCacheService != null) {
            this.episode.audioCacheService.putInt(this.episode.getCurrentUri(), value);
         }
      }

   }

   @Override
   public final void onStartTrackingTouch(SeekBar seekBar) {
   }

   @Override
   public final void onStopTrackingTouch(SeekBar seekBar) {
   }
}

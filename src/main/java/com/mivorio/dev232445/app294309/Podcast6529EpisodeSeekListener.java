package com.mivorio.dev232445.app294309;

import android.widget.SeekBar;

/**
 * Seek bar listener for the episode screen. A drag seeks the player only when this episode is the
 * one playing.
 */
final class Podcast6529EpisodeSeekListener implements SeekBar.OnSeekBarChangeListener
{
   /**
    * Notification that the progress level has changed. Clients can use the fromUser parameter to distinguish user-
    * initiated changes from those that occurred programmatically.
    *
    * @param seekBar  The SeekBar whose progress has changed
    * @param progress The current progress level. This will be in the range 0..max where max was set by
    *                 {@link android.widget.ProgressBar#setMax(int)}. (The default value for max is 100.)
    * @param fromUser True if the progress change was initiated by the user.
    */
   @Override
   public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
   {
      // setProgress calls from the progress updater arrive with fromUser false and are ignored, so
      // they never cause a seek. With no audio service, the position is not stored either.
      if (fromUser && (episode.audioService != null))
      {
         final boolean current = ((episode.playlist != null) && episode.playlist.matches(episode.audioService
                                                                                               .getPlaylist()) &&
                                  (episode.audioService.getTrackIndex() == episode.trackIndex));

         if (current)
         {
            // progress goes straight to seekTo and is formatted as milliseconds, so the bar's max
            // and the player position must use the same unit.
            episode.audioService.seekTo(progress);
         }
         episode.setCurrentTime(FormatUtils.formatDurationMillis(progress));

         // store the newly selected progress
         if (episode.audioCacheService != null)
         {
            // Saved under the current URI even when this episode is not the one playing.
            episode.audioCacheService.putInt(episode.getCurrentUri(), progress);
         }
      }
   }

   /**
    * Notification that the user has started a touch gesture. Clients may want to use this to disable advancing the
    * seekbar.
    *
    * @param seekBar The SeekBar in which the touch gesture began
    */
   @Override
   public final void onStartTrackingTouch(final SeekBar seekBar)
   {
   }

   /**
    * Notification that the user has finished a touch gesture. Clients may want to use this to re-enable advancing the
    * seekbar.
    *
    * @param seekBar The SeekBar in which the touch gesture began
    */
   @Override
   public final void onStopTrackingTouch(final SeekBar seekBar)
   {
   }

//Constructors
  /**
   * Instantiates a new seek listener.
   *
   * @param episode the episode
   */
   Podcast6529EpisodeSeekListener(final Podcast6529_Episode episode)
   {
      this.episode = episode;
   }

   final Podcast6529_Episode episode;
}

/*
 * Handles user drags on the episode seek bar by seeking the service, updating the time text and
 * saving the position in the cache under the current item's URL. Changes with fromUser false, such
 * as updater ticks, are ignored.
 */
package com.mivorio.dev232445.app294309;

import android.widget.SeekBar;

final class EpisodeSeekListener4
implements SeekBar.OnSeekBarChangeListener {
    final Podcast6531_Episode episode;

    EpisodeSeekListener4(Podcast6531_Episode podcast6531_Episode) {
        this.episode = podcast6531_Episode;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Nothing happens without a bound audio service, including the cache write.
        if (fromUser && this.episode.audioService != null) {
            boolean samePlaylist = this.episode.playlist != null && this.episode.playlist.matches(this.episode.audioService.getPlaylist());
            // Only seek the service when it is on this episode's track
            if (samePlaylist && this.episode.audioService.getTrackIndex() == this.episode.trackIndex) {
                this.episode.audioService.seekTo(progress);
            }
            // The time text and the cached position are updated even when the service is on
            // another track, so a drag records a resume position for this episode.
            this.episode.setCurrentTime(FormatUtils.formatDurationMillis(progress));
            if (this.episode.audioCacheService != null) {
                this.episode.audioCacheService.putInt(this.episode.getCurrentItemUrl(), progress);
            }
        }
    }

    /**
     * Touch start and stop need no handling because each progress change is acted on directly.
     */
    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}

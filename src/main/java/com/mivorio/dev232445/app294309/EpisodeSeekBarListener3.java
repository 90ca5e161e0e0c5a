/*
 * Handles seek bar drags on an episode screen. A user change seeks the player when it is on this
 * episode, updates the time text, and stores the new position in the cache under the current URL.
 * Changes made by code, such as the progress updater's setProgress, arrive with fromUser false and
 * are ignored.
 */
package com.mivorio.dev232445.app294309;

import android.widget.SeekBar;

final class EpisodeSeekBarListener3
        implements SeekBar.OnSeekBarChangeListener {
    final Podcast6527_Episode episode;

    EpisodeSeekBarListener3(Podcast6527_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if ((fromUser) && (this.episode.audioService != null)) {
            // Only seek the player when it is playing this episode
            boolean flag = (this.episode.playlist != null) && this.episode.playlist.matches(this.episode.audioService.getPlaylist())
                    && (this.episode.audioService.getTrackIndex() == this.episode.trackIndex);
            if (flag) {
                this.episode.audioService.seekTo(progress);
            }
            // The time text and saved position change even when the player is on another track, so
            // the new position is kept for this episode.
            this.episode.setCurrentTime(FormatUtils.formatDurationMillis(progress));
            if (this.episode.audioCacheService != null) {
                this.episode.audioCacheService.putInt(this.episode.getCurrentUrl(), progress);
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

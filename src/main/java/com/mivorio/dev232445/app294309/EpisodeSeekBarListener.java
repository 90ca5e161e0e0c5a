/*
 * Handles user drags on an episode's seek bar. It seeks the audio service when the service is on
 * this track, updates the time label, and stores the dragged position in the cache service under
 * the current URL.
 */
package com.mivorio.dev232445.app294309;

import android.widget.SeekBar;

final class EpisodeSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final Podcast6521_Episode episode;

    EpisodeSeekBarListener(final Podcast6521_Episode value) {
        this.episode = value;
    }

    public final void onProgressChanged(final SeekBar seekBar, final int progress,
        final boolean fromUser) {
        // Calls to setProgress from code, such as the progress runnable, arrive with fromUser
        // false and are ignored, so timer updates never trigger seeks.
        if (fromUser && this.episode.audioService != null) {
            boolean playing = false;
            if (this.episode.playlist != null
                && this.episode.playlist.matches(this.episode.audioService.getPlaylist())
                && this.episode.audioService.getTrackIndex() == this.episode.trackIndex) {
                playing = true;
            }
            if (playing) {
                this.episode.audioService.seekTo(progress);
            }
            // The label and the stored position change even when the service is on another track;
            // in that case, only the cached value and the label move.
            this.episode.setCurrentTime(FormatUtils.formatDurationMillis(progress));
            if (this.episode.cacheService != null) {
                this.episode.cacheService.putInt(this.episode.getCurrentUrl(), progress);
            }
        }
    }

    public final void onStartTrackingTouch(final SeekBar seekBar) {
    }

    public final void onStopTrackingTouch(final SeekBar seekBar) {
    }
}

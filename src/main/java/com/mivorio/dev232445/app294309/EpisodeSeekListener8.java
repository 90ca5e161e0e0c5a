/*
 * Seek bar listener for a Podcast6536_Episode that handles only user drags while the audio service
 * is bound. The drag seeks playback only if the service holds this screen's playlist at the same
 * track index. The time label and the cache entry keyed by getCurrentUrl are updated either way.
 */
package com.mivorio.dev232445.app294309;

import android.widget.SeekBar;

final class EpisodeSeekListener8 implements SeekBar.OnSeekBarChangeListener {
    final Podcast6536_Episode episode;

    EpisodeSeekListener8(Podcast6536_Episode episode) {
        this.episode = episode;
    }

    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        boolean seekTrack = true;
        // Updates made in code, such as the periodic position refresh, have fromUser false and
        // pass through without seeking.
        if (fromUser && this.episode.audioService != null) {
            boolean seekTemplate = this.episode.playlist != null && this.episode.playlist.matches(this.episode.audioService.getPlaylist());
            // For example, with the service on track 0 and trackIndex 1, dragging leaves audio
            // alone but still saves the new position.
            if (!seekTemplate || this.episode.audioService.getTrackIndex() != this.episode.trackIndex) {
                seekTrack = false;
            }
            if (seekTrack) {
                this.episode.audioService.seekTo(progress);
            }
            this.episode.setCurrentTime(FormatUtils.formatDurationMillis(progress));
            if (this.episode.audioCacheService != null) {
                this.episode.audioCacheService.putInt(this.episode.getCurrentUrl(), progress);
            }
        }
    }

    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}

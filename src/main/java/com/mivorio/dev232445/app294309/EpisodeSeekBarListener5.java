/*
 * Seek bar listener for a Podcast6537_Episode that reacts only to user drags while the audio
 * service is bound. It seeks playback when the service is on this screen's playlist and track. In
 * every such drag it updates the time label and stores the position in the cache service under
 * getCurrentUri.
 */
package com.mivorio.dev232445.app294309;

import android.widget.SeekBar;

final class EpisodeSeekBarListener5 implements SeekBar.OnSeekBarChangeListener {
    final Podcast6537_Episode episode;

    EpisodeSeekBarListener5(Podcast6537_Episode episode) {
        this.episode = episode;
    }

    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        boolean seekTrack = true;
        // Programmatic setProgress calls arrive with fromUser false and are ignored, so refreshing
        // the bar never triggers a seek.
        if (fromUser && this.episode.audioService != null) {
            boolean seekTemplate = this.episode.playlist != null && this.episode.playlist.matches(this.episode.audioService.getPlaylist());
            // If another playlist or track is active, the drag only moves the label and the stored
            // position, leaving that playback as it is.
            if (!seekTemplate || this.episode.audioService.getTrackIndex() != this.episode.trackIndex) {
                seekTrack = false;
            }
            if (seekTrack) {
                this.episode.audioService.seekTo(progress);
            }
            this.episode.setCurrentTime(FormatUtils.formatDurationMillis(progress));
            if (this.episode.audioCacheService != null) {
                this.episode.audioCacheService.putInt(this.episode.getCurrentUri(), progress);
            }
        }
    }

    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}

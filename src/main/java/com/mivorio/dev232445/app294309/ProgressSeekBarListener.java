/*
 * Handles seek bar moves on the episode screen. Only user drags with a player bound have any
 * effect. The player seeks only when it is on this screen's playlist and track, while the time
 * label and the cached position for the current URI are updated either way.
 */
package com.mivorio.dev232445.app294309;

import android.widget.SeekBar;

final class ProgressSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final Podcast6530_Episode episode;

    ProgressSeekBarListener(Podcast6530_Episode podcast6530_Episode) {
        this.episode = podcast6530_Episode;
    }

    public void onProgressChanged(SeekBar seekBar, int i, boolean z) {
        if (z && this.episode.audioService != null) {
            boolean isCurrentTrack = this.episode.playlist != null && this.episode.playlist.matches(this.episode.audioService.getPlaylist()) && this.episode.audioService.getTrackIndex() == this.episode.trackIndex;
            if (isCurrentTrack) {
                this.episode.audioService.seekTo(i);
            }
            this.episode.setCurrentTime(FormatUtils.formatDurationMillis(i));
            if (this.episode.cacheService != null) {
                this.episode.cacheService.putInt(this.episode.getCurrentUri(), i);
            }
        }
    }

    /**
     * Touch start and stop do nothing; each progress change is applied as it comes.
     */
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}

/*
 * Runnable that refreshes a Podcast6536_Episode's seek bar and time label while the audio service
 * is playing or paused. It reposts positionUpdater every second while playing. The position is
 * shown only when the service is on this screen's playlist and track; otherwise the bar is left
 * alone, but the loop still continues.
 */
package com.mivorio.dev232445.app294309;

final class ProgressUpdater3 implements Runnable {
    final Podcast6536_Episode episode;

    ProgressUpdater3(Podcast6536_Episode episode) {
        this.episode = episode;
    }

    public final void run() {
        boolean seekTrack = true;
        if (this.episode.seekBar != null && this.episode.audioService != null && (this.episode.audioService.isPlaying() || this.episode.audioService.isPaused())) {
            boolean seekTemplate = this.episode.playlist != null && this.episode.playlist.matches(this.episode.audioService.getPlaylist());
            if (!seekTemplate || this.episode.audioService.getTrackIndex() != this.episode.trackIndex) {
                seekTrack = false;
            }
            if (seekTrack) {
                int position = this.episode.audioService.getPosition();
                // Zero or negative positions, for example -1, reset the bar to 0 and the label to
                // 0:00.
                if (position > 0) {
                    this.episode.seekBar.setProgress(position);
                    this.episode.setCurrentTime(FormatUtils.formatDurationMillis(position));
                } else {
                    this.episode.seekBar.setProgress(0);
                    this.episode.setCurrentTime("0:00");
                }
            }
            // When paused, one refresh happens and the loop stops.
            if (this.episode.audioService.isPlaying()) {
                this.episode.seekBar.postDelayed(this.episode.positionUpdater, 1000);
            }
        }
    }
}

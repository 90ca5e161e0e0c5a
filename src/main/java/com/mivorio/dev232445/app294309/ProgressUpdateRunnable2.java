/*
 * Refreshes the episode screen's seek bar and time label from the player while it is playing or
 * paused. While playing it posts progressUpdater again 1000 ms later, and when stopped it posts
 * nothing.
 */
package com.mivorio.dev232445.app294309;

final class ProgressUpdateRunnable2 implements Runnable {
    final Podcast6530_Episode episode;

    ProgressUpdateRunnable2(Podcast6530_Episode podcast6530_Episode) {
        this.episode = podcast6530_Episode;
    }

    public void run() {
        boolean z;
        if (this.episode.seekBar != null && this.episode.audioService != null && (this.episode.audioService.isPlaying() || this.episode.audioService.isPaused())) {
            // The position is shown only when the player is on this screen's playlist and track;
            // otherwise the bar is left as it is, but polling continues while playing.
            if (this.episode.playlist == null || !this.episode.playlist.matches(this.episode.audioService.getPlaylist()) || this.episode.audioService.getTrackIndex() != this.episode.trackIndex) {
                z = false;
            } else {
                z = true;
            }
            if (z) {
                int z2 = this.episode.audioService.getPosition();
                // Zero or negative positions, such as -1, show as progress 0 and 0:00.
                if (z2 > 0) {
                    this.episode.seekBar.setProgress(z2);
                    this.episode.setCurrentTime(FormatUtils.formatDurationMillis(z2));
                } else {
                    this.episode.seekBar.setProgress(0);
                    this.episode.setCurrentTime("0:00");
                }
            }
            if (this.episode.audioService.isPlaying()) {
                this.episode.seekBar.postDelayed(this.episode.progressUpdater, 1000);
            }
        }
    }
}

/*
 * Updates an episode screen's seek bar and current-time text from the player, and reposts itself
 * each second while the player is playing. The bar moves only when the player's playlist matches
 * and its track index is this episode's; otherwise the runnable just keeps polling.
 */
package com.mivorio.dev232445.app294309;

final class EpisodeProgressRunnable2
        implements Runnable {
    final Podcast6527_Episode episode;

    EpisodeProgressRunnable2(Podcast6527_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void run() {
        if ((this.episode.seekBar != null) && (this.episode.audioService != null) && ((this.episode.audioService.isPlaying()) || (this.episode.audioService.isPaused()))) {
            boolean flag = (this.episode.playlist != null) && this.episode.playlist.matches(this.episode.audioService.getPlaylist())
                    && (this.episode.audioService.getTrackIndex() == this.episode.trackIndex);
            if (flag) {
                int position = this.episode.audioService.getPosition();
                // A zero or negative position shows 0:00 at the start of the bar.
                if (position > 0) {
                    this.episode.seekBar.setProgress(position);
                    this.episode.setCurrentTime(FormatUtils.formatDurationMillis(position));
                } else {
                    this.episode.seekBar.setProgress(0);
                    this.episode.setCurrentTime("0:00");
                }
            }
            if (this.episode.audioService.isPlaying()) {
                // Nothing is posted while the player is paused, so updates stop after this run.
                this.episode.seekBar.postDelayed(this.episode.progressUpdater, 1000L);
            }
        }
    }
}

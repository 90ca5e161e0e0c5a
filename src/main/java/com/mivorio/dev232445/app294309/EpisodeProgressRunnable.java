/*
 * Updates an episode's seek bar and time label from the audio service while it is playing or
 * paused, and reposts the episode's seekUpdater after 1000 ms only while playing.
 */
package com.mivorio.dev232445.app294309;

final class EpisodeProgressRunnable implements Runnable {
    final Podcast6521_Episode episode;

    EpisodeProgressRunnable(final Podcast6521_Episode value) {
        this.episode = value;
    }

    public final void run() {
        if (this.episode.seekBar != null && this.episode.audioService != null) {
            if (this.episode.audioService.isPlaying() || this.episode.audioService.isPaused()) {
                boolean playing = false;
                // The position is shown only when the service holds this same playlist and is on
                // this episode's track; otherwise the bar keeps its value.
                if (this.episode.playlist != null
                    && this.episode.playlist.matches(
                    this.episode.audioService.getPlaylist())
                    && this.episode.audioService.getTrackIndex() == this.episode.trackIndex) {
                    playing = true;
                }
                if (playing) {
                    int position = this.episode.audioService.getPosition();
                    // A zero or negative position shows 0 and "0:00"; for example, 90000 sets
                    // progress 90000 and the time formatted by formatDurationMillis.
                    if (position > 0) {
                        this.episode.seekBar.setProgress(position);
                        this.episode.setCurrentTime(FormatUtils.formatDurationMillis(position));
                    } else {
                        this.episode.seekBar.setProgress(0);
                        this.episode.setCurrentTime("0:00");
                    }
                }
                // While paused, nothing is reposted, so updates stop until seekUpdater is posted
                // again.
                if (this.episode.audioService.isPlaying()) {
                    this.episode.seekBar.postDelayed(this.episode.seekUpdater, 1000);
                }
            }
        }
    }
}

/*
 * Updates the episode seek bar and reschedules itself: while the service is playing, each run
 * posts seekUpdater again one second later, and the chain stops once playback is no longer
 * playing.
 */
package com.mivorio.dev232445.app294309;

final class EpisodeProgressUpdater7 implements Runnable
{
    final Podcast6534_Episode episode;

    EpisodeProgressUpdater7(final Podcast6534_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void run() {
        // The update runs only when there is a seek bar and a service that is playing or paused.
        if (this.episode.seekBar != null && this.episode.audioService != null && (this.episode.audioService.isPlaying() || this.episode.audioService.isPaused())) {
            boolean loaded = false;
            if (this.episode.playlist != null && this.episode.playlist.matches(this.episode.audioService.getPlaylist())) {
                loaded = true;
            }
            // The position is shown only when the service holds this screen's playlist and its
            // track index equals currentTrack.
            boolean isCurrentTrack = loaded;
            if (loaded) {
                isCurrentTrack = (this.episode.audioService.getTrackIndex() == this.episode.currentTrack);
            }
            if (isCurrentTrack) {
                final int position = this.episode.audioService.getPosition();
                // A zero or negative position is shown as progress 0 and "0:00".
                if (position > 0) {
                    this.episode.seekBar.setProgress(position);
                    this.episode.setCurrentTime(FormatUtils.formatDurationMillis(position));
                }
                else {
                    this.episode.seekBar.setProgress(0);
                    this.episode.setCurrentTime("0:00");
                }
            }
            if (this.episode.audioService.isPlaying()) {
                this.episode.seekBar.postDelayed(this.episode.seekUpdater, 1000L);
            }
        }
    }
}

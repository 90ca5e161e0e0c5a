/*
 * Refreshes the episode screen's seek bar and elapsed-time label from the audio service, then
 * schedules the next run through the seek bar's own view queue.
 */
package com.mivorio.dev232445.app294309;

/**
 * Moves the seek bar and the time label with the player while it plays or pauses the episode on
 * screen, and posts itself again every second while playing.
 */
final class ProgressUpdater2 implements Runnable {
    final Podcast6524_Episode episode;

    ProgressUpdater2(Podcast6524_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void run() {
        if(episode.seekBar != null && episode.audioService != null && (episode.audioService.isPlaying() || episode.audioService.isPaused())) {
            // Only the track shown on screen is updated: the playlists must match and the
            // service's track index must equal currentTrack; otherwise the bar is left alone, but
            // the next run is still scheduled.
            boolean isCurrent = episode.playlist != null && episode.playlist.matches(episode.audioService.getPlaylist()) && episode.audioService.getTrackIndex() == episode.currentTrack;
            if(isCurrent) {
                int position = episode.audioService.getPosition();
                if(position > 0) {
                    episode.seekBar.setProgress(position);
                    episode.setCurrentTime(FormatUtils.formatDurationMillis(position));
                } else {
                    episode.seekBar.setProgress(0);
                    episode.setCurrentTime("0:00");
                }
            }
            // While paused, one update runs and nothing is posted again, so updates stop until
            // progressUpdater is posted anew.
            if(episode.audioService.isPlaying()) {
                episode.seekBar.postDelayed(episode.progressUpdater, 1000);
            }
        }
    }
}

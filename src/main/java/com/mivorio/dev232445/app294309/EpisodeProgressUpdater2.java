/*
 * Periodic task that moves an episode's seek bar and time label to the audio service's position.
 * It acts only while the service is playing or paused, and it changes the display only when the
 * service is on this episode's playlist and track. While the service is playing it reposts the
 * episode's positionUpdater one second later, so the loop stops once playback pauses or stops.
 */
package com.mivorio.dev232445.app294309;

final class EpisodeProgressUpdater2 implements Runnable {
    final Podcast6523_Episode episode;

    EpisodeProgressUpdater2(Podcast6523_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void run() {
        if((episode.seekBar != null) && (episode.audioService != null) && (episode.audioService.isPlaying() || episode.audioService.isPaused())) {
            boolean isCurrent = (episode.playlist != null) && episode.playlist.matches(episode.audioService.getPlaylist()) && (episode.audioService.getTrackIndex() == episode.currentTrack);

            if(isCurrent) {
                int currentlyPlaying = episode.audioService.getPosition();
                // A zero or negative position shows as 0:00 with the bar at its start.
                if(currentlyPlaying > 0) {
                    episode.seekBar.setProgress(currentlyPlaying);
                    episode.setCurrentTime(FormatUtils.formatDurationMillis(currentlyPlaying));
                }
                else {
                    episode.seekBar.setProgress(0);
                    episode.setCurrentTime("0:00");
                }
            }

            if(episode.audioService.isPlaying()) {
                episode.seekBar.postDelayed(episode.positionUpdater, 1000);
            }
        }
    }
}

/*
 * Self-rescheduling runnable that moves the episode's seek bar and time text to the playback
 * service's position while that service is on this episode's playlist and track. It reposts every
 * second through the seek bar.
 */
package com.mivorio.dev232445.app294309;

final class EpisodeProgressUpdater4 implements Runnable {
    final Podcast6528_Episode episode;

    EpisodeProgressUpdater4(Podcast6528_Episode episode) {
        this.episode = episode;
    }

    @Override public void run() {
        if (episode.seekBar == null || episode.audioService == null) return;
        // A service that is neither playing nor paused returns before any repost, which ends the
        // update loop.
        if (!episode.audioService.isPlaying() && !episode.audioService.isPaused()) return;
        boolean active = episode.playlist != null && episode.playlist.matches(episode.audioService.getPlaylist())
                && episode.audioService.getTrackIndex() == episode.trackIndex;
        if (active) {
            int pos = episode.audioService.getPosition();
            // A position of zero or less shows as 0:00 with progress 0; for example, -1 sets
            // progress 0.
            if (pos > 0) {
                episode.seekBar.setProgress(pos);
                episode.setCurrentTime(FormatUtils.formatDurationMillis(pos));
            } else {
                episode.seekBar.setProgress(0);
                episode.setCurrentTime("0:00");
            }
        }
        if (episode.audioService.isPlaying()) {
            // Reposts whatever runnable episode.positionUpdater holds, one second later; once the
            // service stops playing, no repost happens and updates end.
            episode.seekBar.postDelayed(episode.positionUpdater, 1000L);
        }
    }
}

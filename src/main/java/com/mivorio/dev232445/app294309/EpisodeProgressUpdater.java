/*
 * Runnable that moves an episode screen's seek bar and time label to the service's position, and
 * reposts itself every second while audio plays. It acts only when the seek bar and service exist
 * and the service is playing or paused. It changes the UI only when the service is on this
 * screen's playlist and trackIndex.
 */
package com.mivorio.dev232445.app294309;

final class EpisodeProgressUpdater
        implements Runnable {
    final Podcast6522_Episode episode;

    EpisodeProgressUpdater(Podcast6522_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void run() {
        if (episode.seekBar != null && episode.audioService != null && (episode.audioService.isPlaying() || episode.audioService.isPaused())) {
            boolean isActivePlaylist;
            if (episode.playlist != null && episode.playlist.matches(episode.audioService.getPlaylist()))
                isActivePlaylist = true;
            else
                isActivePlaylist = false;
            if (isActivePlaylist && episode.audioService.getTrackIndex() == episode.trackIndex) {
                int i = episode.audioService.getPosition();
                // Positions of 0 or less, such as -1, show as progress 0 and "0:00".
                if (i > 0) {
                    episode.seekBar.setProgress(i);
                    episode.setCurrentTimeText(FormatUtils.formatDurationMillis(i));
                } else {
                    episode.seekBar.setProgress(0);
                    episode.setCurrentTimeText("0:00");
                }
            }
            // The repost happens even when another track is playing, so the chain keeps running.
            // Once playback pauses or stops the chain ends, and progressRunnable must be posted
            // again to resume it.
            if (episode.audioService.isPlaying())
                episode.seekBar.postDelayed(episode.progressRunnable, 1000L);
        }
    }
}

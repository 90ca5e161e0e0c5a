/*
 * Updates the episode's seek bar from the audio service once a second. While the service is
 * playing or paused on this episode's playlist and track, it copies the service position into the
 * seek bar and time label. It posts episode.progressUpdater again after one second only while
 * playing, so after a pause the updates stop following one last refresh.
 */
package com.mivorio.dev232445.app294309;

import java.util.concurrent.TimeUnit;

final class ProgressUpdateTask implements Runnable {

    final Podcast6520_Episode episode;

    ProgressUpdateTask(Podcast6520_Episode episode) {
        this.episode = episode;
    }

    public final void run() {
        if (episode.seekBar == null || episode.audioService == null) return;
        if (!episode.audioService.isPlaying() && !episode.audioService.isPaused()) return;

        final boolean active = episode.playlist != null &&
                episode.playlist.matches(episode.audioService.getPlaylist());

        if (active && episode.audioService.getTrackIndex() == episode.trackIndex) {
            int position = episode.audioService.getPosition();
            // A zero or negative position shows progress 0 and "0:00" rather than a formatted
            // negative time.
            if (position > 0) {
                episode.seekBar.setProgress(position);
                episode.setCurrentTime(FormatUtils.formatDurationMillis(position));
            } else {
                episode.seekBar.setProgress(0);
                episode.setCurrentTime("0:00");
            }
        }

        // The repost happens even when another track is active, as long as the service is playing.
        if (episode.audioService.isPlaying()) {
            episode.seekBar.postDelayed(episode.progressUpdater, TimeUnit.SECONDS.toMillis(1));
        }
    }
}

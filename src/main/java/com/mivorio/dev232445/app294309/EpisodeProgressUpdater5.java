/*
 * Ticks the episode seek bar and time text to the audio service's position and reposts
 * positionUpdater every second while playing. The display changes only when the service plays this
 * screen's playlist at this trackIndex.
 */
package com.mivorio.dev232445.app294309;

final class EpisodeProgressUpdater5
implements Runnable {
    final Podcast6531_Episode episode;

    EpisodeProgressUpdater5(Podcast6531_Episode podcast6531_Episode) {
        this.episode = podcast6531_Episode;
    }

    @Override
    public final void run() {
        // When the seek bar or service is null, or the service is neither playing nor paused,
        // nothing changes and nothing is reposted, which ends the ticking.
        if (this.episode.seekBar != null && this.episode.audioService != null && (this.episode.audioService.isPlaying() || this.episode.audioService.isPaused())) {
            boolean samePlaylist = this.episode.playlist != null && this.episode.playlist.matches(this.episode.audioService.getPlaylist());
            if (samePlaylist && this.episode.audioService.getTrackIndex() == this.episode.trackIndex) {
                int position = this.episode.audioService.getPosition();
                // Any position of 0 or below, such as -1, shows as the start: a progress of 0 and
                // the text "0:00".
                if (position > 0) {
                    this.episode.seekBar.setProgress(position);
                    this.episode.setCurrentTime(FormatUtils.formatDurationMillis(position));
                } else {
                    this.episode.seekBar.setProgress(0);
                    this.episode.setCurrentTime("0:00");
                }
            }
            // A paused service gets one update but no repost, so ticking stops until
            // positionUpdater is posted again.
            if (this.episode.audioService.isPlaying()) {
                this.episode.seekBar.postDelayed(this.episode.positionUpdater, 1000L);
            }
        }
    }
}

/*
 * Moves the episode screen's seek bar and time text to the player's position, but only while this
 * screen's track is the one loaded. It reposts itself every second while playback continues, so
 * after a pause it updates once more and then stops repeating.
 */
package com.mivorio.dev232445.app294309;

final class EpisodeProgressUpdater8 implements Runnable {
    final Podcast6539_Episode podcast6539_Episode;

    EpisodeProgressUpdater8(final Podcast6539_Episode podcast6539_Episode) {
        this.podcast6539_Episode = podcast6539_Episode;
    }

    @Override
    public final void run() {
        // Without a seek bar, a bound service, or a player that is playing or paused, nothing runs
        // and nothing is reposted.
        if (this.podcast6539_Episode.seekBar != null && this.podcast6539_Episode.audioService != null && (this.podcast6539_Episode.audioService.isPlaying() || this.podcast6539_Episode.audioService.isPaused())) {
            boolean isCurrentPlaylist = false;
            if (this.podcast6539_Episode.playlist != null) {
                isCurrentPlaylist = this.podcast6539_Episode.playlist.matches(this.podcast6539_Episode.audioService.getPlaylist());
            }
            boolean isCurrentTrack = false;
            if (isCurrentPlaylist) {
                isCurrentTrack = true;
            }
            // Example: the same playlist with the service at index 3 while the screen shows index
            // 2 leaves the bar untouched.
            if (!isCurrentPlaylist || this.podcast6539_Episode.audioService.getTrackIndex() != this.podcast6539_Episode.trackIndex) {
                isCurrentTrack = false;
            }
            if (isCurrentTrack) {
                final int position = this.podcast6539_Episode.audioService.getPosition();
                // A position of 0 or less shows as 0 and 0:00 rather than being formatted.
                if (position > 0) {
                    this.podcast6539_Episode.seekBar.setProgress(position);
                    this.podcast6539_Episode.setCurrentTime(FormatUtils.formatDurationMillis(position));
                } else {
                    this.podcast6539_Episode.seekBar.setProgress(0);
                    this.podcast6539_Episode.setCurrentTime("0:00");
                }
            }
            if (this.podcast6539_Episode.audioService.isPlaying()) {
                // The screen's seekUpdater field is posted here rather than this instance, so
                // repeats go through whatever runnable that field holds.
                this.podcast6539_Episode.seekBar.postDelayed(this.podcast6539_Episode.seekUpdater, 1000L);
            }
        }
    }
}

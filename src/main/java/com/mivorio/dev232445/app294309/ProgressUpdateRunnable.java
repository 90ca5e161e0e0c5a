/*
 * Moves the podcast screen's seek bar and current-time text to the player's position, and reposts
 * updateRunnable each second while the player is playing.
 */
package com.mivorio.dev232445.app294309;

final class ProgressUpdateRunnable
        implements Runnable {
    final Podcast6527 podcast;

    ProgressUpdateRunnable(Podcast6527 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        if (this.podcast.audioService != null) {
            if (this.podcast.seekBar != null) {
                int position = this.podcast.audioService.getPosition();
                // A position of -1 still goes to setProgress, but the text shows 0:00 rather than
                // a formatted -1.
                if (position != -1) {
                    this.podcast.seekBar.setProgress(position);
                    this.podcast.setCurrentTime(FormatUtils.formatDurationMillis(position));
                } else {
                    this.podcast.seekBar.setProgress(position);
                    this.podcast.setCurrentTime("0:00");
                }
                // Keep updating once per second while playing
                if (this.podcast.audioService.isPlaying()) {
                    // Once the player is paused or stopped nothing is posted, so the runnable has
                    // to be posted again from elsewhere to resume.
                    this.podcast.seekBar.postDelayed(this.podcast.updateRunnable, 1000L);
                }
            } else {
                // With no seek bar yet there is nothing to update, and nothing is reposted.
            }
        }
    }
}

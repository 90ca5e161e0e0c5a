/*
 * Updates the playlist screen's seek bar and current time label from the player position, and
 * while the player is playing posts scrollRestorer to run 1000 ms later. With no player or no seek
 * bar nothing happens.
 */
package com.mivorio.dev232445.app294309;

final class PlaybackProgressRunnable implements Runnable {
    final Podcast6531 podcast;

    PlaybackProgressRunnable(Podcast6531 podcast6531) {
        this.podcast = podcast6531;
    }

    public void run() {
        if (this.podcast.audioService != null) {
            if (this.podcast.seekBar != null) {
                int z = this.podcast.audioService.getPosition();
                // A position of -1 is still passed to the bar, but the label shows 0:00 instead of
                // a formatted time.
                if (z != -1) {
                    this.podcast.seekBar.setProgress(z);
                    this.podcast.setCurrentTimeText(FormatUtils.formatDurationMillis(z));
                } else {
                    this.podcast.seekBar.setProgress(z);
                    this.podcast.setCurrentTimeText("0:00");
                }
                if (this.podcast.audioService.isPlaying()) {
                    this.podcast.seekBar.postDelayed(this.podcast.scrollRestorer, 1000);
                }
            } else {
                // Without a seek bar there is nothing to update.
            }
        }
    }
}

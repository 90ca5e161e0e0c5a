/*
 * Runnable that copies the audio service's position into the Podcast6537 seek bar and time label.
 * While audio is playing, it reposts activityRunnable one second later, forming a once-a-second
 * loop that ends when playback stops.
 */
package com.mivorio.dev232445.app294309;

final class ListProgressUpdater implements Runnable {
    final Podcast6537 podcast;

    ListProgressUpdater(Podcast6537 podcast6537) {
        this.podcast = podcast6537;
    }

    public final void run() {
        if (this.podcast.audioService != null) {
            if (this.podcast.seekBar != null) {
                int position = this.podcast.audioService.getPosition();
                // A position of -1 is still passed to setProgress, but the label shows 0:00 rather
                // than formatting it.
                if (position != -1) {
                    this.podcast.seekBar.setProgress(position);
                    this.podcast.setCurrentTime(FormatUtils.formatDurationMillis(position));
                } else {
                    this.podcast.seekBar.setProgress(position);
                    this.podcast.setCurrentTime("0:00");
                }
                if (this.podcast.audioService.isPlaying()) {
                    // Paused or stopped playback ends the loop until something posts the runnable
                    // again.
                    this.podcast.seekBar.postDelayed(this.podcast.activityRunnable, 1000);
                }
            } else {
                // Without a seek bar nothing is updated or reposted.
            }
        }
    }
}

/*
 * Moves the playlist screen's seek bar and time text to the audio service's position and reposts
 * refreshTask after 1000 ms while playing. Unlike the episode updater, it does not check which
 * track the service is on.
 */
package com.mivorio.dev232445.app294309;

final class PodcastProgressRunnable2
implements Runnable {
    final Podcast6532 podcast;

    PodcastProgressRunnable2(Podcast6532 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        if (this.podcast.audioService != null) {
            if (this.podcast.progressSeekBar != null) {
                int position = this.podcast.audioService.getPosition();
                // A position of -1 is passed to setProgress unchanged while the text shows "0:00";
                // any other value, including 0, is formatted.
                if (position != -1) {
                    this.podcast.progressSeekBar.setProgress(position);
                    this.podcast.setCurrentTime(FormatUtils.formatDurationMillis(position));
                } else {
                    this.podcast.progressSeekBar.setProgress(position);
                    this.podcast.setCurrentTime("0:00");
                }
                if (this.podcast.audioService.isPlaying()) {
                    this.podcast.progressSeekBar.postDelayed(this.podcast.refreshTask, 1000L);
                }
            } else {
                // With no seek bar nothing is updated or reposted.
            }
        }
    }
}

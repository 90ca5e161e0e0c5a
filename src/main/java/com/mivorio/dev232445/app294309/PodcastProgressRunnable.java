/*
 * Copies the audio service's position into Podcast6522's seek bar and time label, then reposts the
 * activity's updateRunnable so updates continue once a second while playing.
 */
package com.mivorio.dev232445.app294309;

final class PodcastProgressRunnable implements Runnable {
    final Podcast6522 podcast;

    PodcastProgressRunnable(final Podcast6522 value) {
        this.podcast = value;
    }

    public final void run() {
        if (this.podcast.audioService != null) {
            if (this.podcast.seekBar != null) {
                int position = this.podcast.audioService.getPosition();
                // A position of -1 is passed to setProgress as is and the label reads "0:00"; any
                // other value, for example 65000, is shown through formatDurationMillis.
                if (position != -1) {
                    this.podcast.seekBar.setProgress(position);
                    this.podcast.setCurrentTime(FormatUtils.formatDurationMillis(position));
                } else {
                    this.podcast.seekBar.setProgress(position);
                    this.podcast.setCurrentTime("0:00");
                }
                // updateRunnable is reposted after 1000 ms only while playing.
                if (this.podcast.audioService.isPlaying()) {
                    this.podcast.seekBar.postDelayed(this.podcast.updateRunnable, 1000);
                }
            } else {
                // Without a seek bar there is nothing to update.
            }
        }
    }
}

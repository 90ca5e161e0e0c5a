/*
 * Copies the audio service position into the stream screen's seek bar and time label, and posts
 * podcast.updateRunnable again after one second while the service is playing. A position of -1 is
 * passed to the bar unchanged and the label shows "0:00"; any other value is shown formatted.
 */
package com.mivorio.dev232445.app294309;

import java.util.concurrent.TimeUnit;

final class StreamProgressTask implements Runnable {

    final Podcast6521 podcast;

    StreamProgressTask(Podcast6521 podcast) {
        this.podcast = podcast;
    }

    public final void run() {
        if (podcast.audioService == null) return;

        if (podcast.seekBar != null) {
            int position = podcast.audioService.getPosition();
            if (position != -1) {
                podcast.seekBar.setProgress(position);
                podcast.setCurrentTime(FormatUtils.formatDurationMillis(position));
            } else {
                podcast.seekBar.setProgress(position);
                podcast.setCurrentTime("0:00");
            }

            // The repost sits inside the seek bar check, so without a seek bar the updates stop.
            if (podcast.audioService.isPlaying()) {
                podcast.seekBar.postDelayed(podcast.updateRunnable, TimeUnit.SECONDS.toMillis(1));
            }
        } else {
            // Without a seek bar there is nothing to update.
        }
    }
}

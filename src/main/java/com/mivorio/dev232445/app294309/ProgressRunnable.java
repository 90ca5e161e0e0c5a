/*
 * Moves the podcast screen's seek bar and current-time text to the audio service's position, and
 * reposts updateRunnable every 1000 ms while playing. With no audio service or no seek bar it
 * neither updates nor reposts.
 */
package com.mivorio.dev232445.app294309;

final class ProgressRunnable implements Runnable {

    final Podcast6533 podcast;

    ProgressRunnable(Podcast6533 component) {
        podcast = component;
    }

    @Override
    public final void run() {
        if (podcast.audioService != null) {
            if (podcast.seekBar != null) {
                int currentPosition = podcast.audioService.getPosition();
                // A position of -1 is treated as having no position, and the text shows "0:00".
                if (currentPosition != -1) {
                    podcast.seekBar.setProgress(currentPosition);
                    String timeFormat = FormatUtils.formatDurationMillis(currentPosition);
                    podcast.setTimeCurrentText(timeFormat);
                } else {
                    podcast.seekBar.setProgress(currentPosition);
                    String zeroTime = "0:00";
                    podcast.setTimeCurrentText(zeroTime);
                }
                // Once playback pauses or stops, the loop ends after this run.
                if (podcast.audioService.isPlaying()) {
                    podcast.seekBar.postDelayed(podcast.updateRunnable, 1000L);
                }
            } else {
                // With no seek bar nothing is updated or reposted.
            }
        }
    }

}

package com.mivorio.dev232445.app294309;

/**
 * Moves the seek bar and current-time text to the playback position. It repeats once a second
 * while playing.
 */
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
                // A position of -1 is shown as 0:00.
                if (currentPosition != -1) {
                    podcast.seekBar.setProgress(currentPosition);
                    String timeFormat = Podcast6533.formatTime(currentPosition);
                    Podcast6533.setCurrentTime(podcast, timeFormat);
                } else {
                    podcast.seekBar.setProgress(currentPosition);
                    String zeroTime = "0:00";
                    Podcast6533.setCurrentTime(podcast, zeroTime);
                }
                // Reposts only while playing, so the loop ends once playback pauses or stops.
                if (podcast.audioService.isPlaying()) {
                    podcast.seekBar.postDelayed(podcast.scrollRunnable, 1000L);
                }
            } else {
                // With no seek bar, only refreshState runs and nothing is reposted.
                Podcast6533.refreshState();
            }
        }
    }

}

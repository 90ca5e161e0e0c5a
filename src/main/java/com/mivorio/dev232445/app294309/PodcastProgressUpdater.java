/*
 * Periodic task that copies the audio service's position to the podcast screen's seek bar and time
 * label. While the service is playing, it reposts the podcast's deferredAction one second later. A
 * position of -1 shows 0:00, and that -1 is still passed to the bar.
 */
package com.mivorio.dev232445.app294309;

final class PodcastProgressUpdater implements Runnable {
    final Podcast6524 podcast;

    PodcastProgressUpdater(Podcast6524 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        if(podcast.audioService != null) {
            if(podcast.seekBar != null) {
                int hasSeek = podcast.audioService.getPosition();
                if(hasSeek != -1) {
                    podcast.seekBar.setProgress(hasSeek);
                    podcast.setCurrentTime(FormatUtils.formatDurationMillis(hasSeek));
                }
                else {
                    podcast.seekBar.setProgress(hasSeek);
                    podcast.setCurrentTime("0:00");
                }

                if(podcast.audioService.isPlaying()) {
                    podcast.seekBar.postDelayed(podcast.deferredAction, 1000);
                }
            }
            else {
                // Without a seek bar there is nothing to update.
            }
        }
    }
}

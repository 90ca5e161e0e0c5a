/*
 * Runnable that copies the playback service's position into Podcast6528's seek bar and time text.
 * It reposts pendingRunnable one second later for as long as the service is playing.
 */
package com.mivorio.dev232445.app294309;

final class PodcastProgressUpdater2 implements Runnable {
    final Podcast6528 podcast;

    PodcastProgressUpdater2(Podcast6528 podcast) {
        this.podcast = podcast;
    }

    @Override public void run() {
        if (podcast.audioService == null) return;
        if (podcast.seekBar != null) {
            int pos = podcast.audioService.getPosition();
            // A position of -1 shows 0:00 instead of a formatted time, while the progress is still
            // set to that same value.
            if (pos != -1) {
                podcast.seekBar.setProgress(pos);
                podcast.setCurrentTimeText(FormatUtils.formatDurationMillis(pos));
            } else {
                podcast.seekBar.setProgress(pos);
                podcast.setCurrentTimeText("0:00");
            }
            // Once the service stops playing, no repost happens and the updates end.
            if (podcast.audioService.isPlaying()) {
                podcast.seekBar.postDelayed(podcast.pendingRunnable, 1000L);
            }
        } else {
            // Without a seek bar there is nothing to update.
        }
    }
}

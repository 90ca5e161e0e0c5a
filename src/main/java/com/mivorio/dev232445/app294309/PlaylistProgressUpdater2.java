/*
 * Updates the playlist seek bar and reschedules itself: each run copies the service position into
 * the seek bar and the time text, and reposts progressRunnable one second later while the service
 * is playing.
 */
package com.mivorio.dev232445.app294309;

final class PlaylistProgressUpdater2 implements Runnable
{
    final Podcast6535 podcast;

    PlaylistProgressUpdater2(final Podcast6535 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        if (this.podcast.audioService != null) {
            if (this.podcast.seekBar != null) {
                final int position = this.podcast.audioService.getPosition();
                // A position of -1 shows the time as "0:00", while the seek bar receives the value
                // unchanged.
                if (position != -1) {
                    this.podcast.seekBar.setProgress(position);
                    Podcast6535.setCurrentTime(this.podcast, Podcast6535.formatPosition(position));
                }
                else {
                    this.podcast.seekBar.setProgress(position);
                    Podcast6535.setCurrentTime(this.podcast, "0:00");
                }
                if (this.podcast.audioService.isPlaying()) {
                    this.podcast.seekBar.postDelayed(this.podcast.progressRunnable, 1000L);
                }
            }
            else {
                // Without a seek bar there is nothing to update.
            }
        }
    }
}

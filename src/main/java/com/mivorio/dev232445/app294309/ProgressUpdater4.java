/*
 * Moves the playlist screen's seek bar and time text to the service's position. It reposts
 * pendingRunnable every second while the service is playing.
 */
package com.mivorio.dev232445.app294309;

final class ProgressUpdater4 implements Runnable {
    final Podcast6539 podcast6539;

    ProgressUpdater4(final Podcast6539 podcast6539) {
        this.podcast6539 = podcast6539;
    }

    @Override
    public final void run() {
        // Without a bound service nothing runs, and the repeat ends.
        if (this.podcast6539.audioService != null) {
            if (this.podcast6539.seekBar != null) {
                final int position = this.podcast6539.audioService.getPosition();
                // Example: a position of -1 sets the bar to -1 and the text to 0:00. Any other
                // value, including 0, is formatted.
                if (position != -1) {
                    this.podcast6539.seekBar.setProgress(position);
                    this.podcast6539.setCurrentTime(FormatUtils.formatDurationMillis(position));
                } else {
                    this.podcast6539.seekBar.setProgress(position);
                    this.podcast6539.setCurrentTime("0:00");
                }
                if (this.podcast6539.audioService.isPlaying()) {
                    this.podcast6539.seekBar.postDelayed(this.podcast6539.pendingRunnable, 1000L);
                }
            } else {
                // Without a seek bar there is nothing to update.
            }
        }
    }
}

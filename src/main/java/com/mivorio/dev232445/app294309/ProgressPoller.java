/*
 * Runnable that copies the audio service's position to the playlist screen's seek bar and time
 * label, then posts refreshRunnable again after one second while playback continues.
 */
package com.mivorio.dev232445.app294309;

final class ProgressPoller implements Runnable {
    final Podcast6526 activity;

    ProgressPoller(Podcast6526 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if(activity.audioService == null)
            return;
        if(activity.seekBar != null) {
            int position = activity.audioService.getPosition();
            // Only -1 gets the fixed 0:00 label. Any other value, including 0, is formatted as a
            // duration.
            if(position != -1) {
                activity.seekBar.setProgress(position);
                activity.showCurrentTime(FormatUtils.formatDurationMillis(position));
            } else {
                activity.seekBar.setProgress(position);
                activity.showCurrentTime("0:00");
            }
            if(activity.audioService.isPlaying())
                activity.seekBar.postDelayed(activity.refreshRunnable, 1000L);
        } else {
            // Without a seek bar there is nothing to update.
        }
    }
}

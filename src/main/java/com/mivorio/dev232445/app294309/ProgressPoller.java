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
            // A position of -1 still goes to the seek bar as is, but the label shows 0:00.
            if(position != -1) {
                activity.seekBar.setProgress(position);
                Podcast6526.setCurrentTime(activity, Podcast6526.formatTime(position));
            } else {
                activity.seekBar.setProgress(position);
                Podcast6526.setCurrentTime(activity, "0:00");
            }
            // Reposts itself every second only while playing.
            if(activity.audioService.isPlaying())
                activity.seekBar.postDelayed(activity.progressUpdater, 1000L);
        } else {
            // Without a seek bar it only refreshes the player state and does not reschedule.
            Podcast6526.updatePlayerState();
        }
    }
}

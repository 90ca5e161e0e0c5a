package com.mivorio.dev232445.app294309;

/**
 * Copies the service's playback position to the seek bar and reposts itself every 1000 ms while
 * playing.
 */
final class ProgressUpdateRunnable4 implements Runnable { 
    private final Podcast6540 podcast;
    
	ProgressUpdateRunnable4(Podcast6540 _podcast) 
    {
        podcast = _podcast;
    }
    
	@Override
    public final void run() {
        if (podcast.audioService != null) {
            if (podcast.seekBar != null) {
                // Get the position of the playback and set it to the seekbar
                int pos = podcast.audioService.getPosition();
                // A position of -1 shows 0:00 rather than a formatted time.
                if (pos != -1) {
                    podcast.seekBar.setProgress(pos);
                    podcast.setCurrentTimeText(Podcast6540.formatDurationMillis(pos));            
                }
                else {
                    podcast.seekBar.setProgress(pos);
                    podcast.setCurrentTimeText("0:00");
                }
                if (podcast.audioService.isPlaying()) {
                    // Polling stops once playback pauses or ends, and something else must post
                    // progressUpdater again to restart it.
                    podcast.seekBar.postDelayed(podcast.progressUpdater, 1000);
                }
            }
            else {
                // With no seek bar the runnable does not repost.
                podcast.selfStartIfRequired();
            }
        }
    }
}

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
            if (podcast.progressBar != null) {
                // Get the position of the playback and set it to the seekbar
                int pos = podcast.audioService.getPosition();
                // A position of -1 shows 0:00 rather than a formatted time.
                if (pos != -1) {
                    podcast.progressBar.setProgress(pos);
                    podcast.setCurrentTimeText(FormatUtils.formatDurationMillis(pos));            
                }
                else {
                    podcast.progressBar.setProgress(pos);
                    podcast.setCurrentTimeText("0:00");
                }
                if (podcast.audioService.isPlaying()) {
                    // Polling stops once playback pauses or ends, and something else must post
                    // pendingRunnable again to restart it.
                    podcast.progressBar.postDelayed(podcast.pendingRunnable, 1000);
                }
            }
            else {
                // With no seek bar the runnable does not repost.
            }
        }
    }
}

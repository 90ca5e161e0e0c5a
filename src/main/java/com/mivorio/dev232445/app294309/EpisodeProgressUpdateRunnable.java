/*
 * Refreshes the episode seek bar and time text from the playback service while it plays or is
 * paused, but only when the service is on this episode's playlist and track. It posts
 * episode.progressUpdater again one second later, so polling repeats only while playing and only
 * if that field refers to this runnable.
 */
package com.mivorio.dev232445.app294309;

final class EpisodeProgressUpdateRunnable implements Runnable { 
    private final Podcast6540_Episode episode;
    
	EpisodeProgressUpdateRunnable(Podcast6540_Episode _episode) 
    {
        episode = _episode;
    }
    
	@Override
    public final void run() {
		if (episode.seekBar != null && episode.audioService != null) {
	        if (episode.audioService.isPlaying() || episode.audioService.isPaused()) {
	            // A null playlist or a different track index leaves the bar untouched, though
	            // playback still keeps the loop alive.
	            boolean isactive = episode.playlist != null ? episode.playlist.matches(episode.audioService.getPlaylist()) : false;
	            isactive = isactive ? episode.audioService.getTrackIndex() == episode.trackIndex : false;
	            if (isactive) {
	                // Get the current playback position (if any) and display this on the seek bar
	                int pos = episode.audioService.getPosition();
	                // Zero or negative positions reset the bar to 0 and show 0:00, and a position
	                // of 65000 shows as formatted by formatDurationMillis.
	                if (pos > 0) {
	                    episode.seekBar.setProgress(pos);
	                    episode.setCurrentTimeText(FormatUtils.formatDurationMillis(pos));
	                }
	                else {
	                    episode.seekBar.setProgress(0);
	                    episode.setCurrentTimeText("0:00");
	                }
	            }
	            // A paused service gets this one refresh but no repost, so the loop stops until
	            // something posts it again.
	            if (episode.audioService.isPlaying()) {
	                episode.seekBar.postDelayed(episode.progressUpdater, 1000);
	            }
	        }
		}
    }
}

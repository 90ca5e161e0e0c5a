package com.mivorio.dev232445.app294309;

final class ProgressUpdateRunnable3 implements Runnable {
	final Podcast6533_Episode episode;
	
	ProgressUpdateRunnable3(final Podcast6533_Episode episode) {
		this.episode = episode;
	}
	
	@Override
	public final void run() {		
		if(episode.seekBar != null) {
			// When stopped, nothing updates and nothing is reposted.
			if(episode.audioService != null && (episode.audioService.isPlaying() || episode.audioService.isPaused())) {
				// Determine if current media is item being viewed
				final boolean active = episode.playlist != null && episode.playlist.matches(episode.audioService.getPlaylist());
				final boolean playing = active && (episode.audioService.getTrackIndex() == episode.trackIndex);	
				// The bar moves only for the item being viewed. The loop reposts only while
				// playing, so a pause gets one last refresh.
				if(playing) {
					// Update only when we are viewing the active item
					final int timeMs = episode.audioService.getPosition();
					// Zero or negative positions show 0:00.
					if(timeMs > 0) {
						episode.seekBar.setProgress(timeMs);
						episode.setCurrentTime(FormatUtils.formatDurationMillis(timeMs));
					} else {
						episode.seekBar.setProgress(0);
						episode.setCurrentTime("0:00");
					}
				}
				// Only post ourselves if in playing state
				if(episode.audioService.isPlaying()) {
					// Run again in one second
					episode.seekBar.postDelayed(episode.progressUpdater, 1000);
				}
			}
		}
	}
}

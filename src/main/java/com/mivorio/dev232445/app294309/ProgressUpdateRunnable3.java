package com.mivorio.dev232445.app294309;

final class ProgressUpdateRunnable3 implements Runnable {
	final Podcast6533_Episode episode;
	
	ProgressUpdateRunnable3(final Podcast6533_Episode episode) {
		this.episode = episode;
	}
	
	@Override
	public final void run() {		
		if(episode.progressBar != null) {
			// When stopped, nothing updates and nothing is reposted.
			if(episode.audioService != null && (episode.audioService.isPlaying() || episode.audioService.isPaused())) {
				// Determine if current media is item being viewed
				final boolean active = episode.playlist != null && episode.playlist.isSameAs(episode.audioService.getPlaylist());
				final boolean playing = active && (episode.audioService.getTrackIndex() == episode.itemIndex);	
				// The bar moves only for the item being viewed. The loop reposts only while
				// playing, so a pause gets one last refresh.
				if(playing) {
					// Update only when we are viewing the active item
					final int timeMs = episode.audioService.getPosition();
					// Zero or negative positions show 0:00.
					if(timeMs > 0) {
						episode.progressBar.setProgress(timeMs);
						episode.setTimeText(FormatUtils.formatDurationMillis(timeMs));
					} else {
						episode.progressBar.setProgress(0);
						episode.setTimeText("0:00");
					}
				}
				// Only post ourselves if in playing state
				if(episode.audioService.isPlaying()) {
					// Run again in one second
					episode.progressBar.postDelayed(episode.progressUpdater, 1000);
				}
			}
		}
	}
}

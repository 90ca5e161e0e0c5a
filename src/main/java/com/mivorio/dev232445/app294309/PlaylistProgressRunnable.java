package com.mivorio.dev232445.app294309;

final class PlaylistProgressRunnable implements Runnable {

	final Podcast6536 podcast;

	PlaylistProgressRunnable(Podcast6536 activity) {
		podcast = activity;
	}

	@Override
	public final void run() {
		// Update the progress bar and time label from the service's position.
		if (podcast.audioService != null) {
			if (podcast.progressBar != null) {
				int position = podcast.audioService.getPosition();

				// A position of -1 means there is none; the label then shows "0:00".
				if (position != -1) {
					podcast.progressBar.setProgress(position);
					podcast.setCurrentTime(
							FormatUtils.formatDurationMillis(position));
				} else {
					podcast.progressBar.setProgress(position);
					podcast.setCurrentTime("0:00");
				}

				// It reposts only while playing, so pausing ends the one-second loop.
				if (podcast.audioService.isPlaying()) {
					// Check in again after a second.
					podcast.progressBar.postDelayed(
							podcast.updateRunnable, 1000);
				}
			} else {
				// Without a progress bar nothing is updated or reposted.
			}
		}
	}
}

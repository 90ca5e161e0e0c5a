/*
 * Copies the audio service's position onto the podcast progress bar and time label, reposting
 * itself after 1000 ms while playing, so the loop ends when playback stops.
 */
package com.mivorio.dev232445.app294309;

final class PodcastProgressUpdater3 implements Runnable {
	final Podcast6538 podcast;

	PodcastProgressUpdater3(Podcast6538 podcast) {
		this.podcast = podcast;
	}

	@Override
	public void run() {
		if (podcast.audioService != null) {
			if (podcast.progressBar != null) {
				int time = podcast.audioService.getPosition();
				// A position of -1 is still passed to the bar as is, while the label shows 0:00.
				if (time != -1) {
					podcast.progressBar.setProgress(time);
					podcast.setCurrentTime(FormatUtils.formatDurationMillis(time));
				}
				else {
					podcast.progressBar.setProgress(time);
					podcast.setCurrentTime("0:00");
				}

				if (podcast.audioService.isPlaying()) {
					podcast.progressBar.postDelayed(podcast.retryRunnable, 1000);
				}
			}
			else {
				// Without a progress bar there is nothing to update.
			}
		}
	}
}

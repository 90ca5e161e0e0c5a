/*
 * Refreshes the episode seek bar and time label from the audio service's position and reposts
 * progressUpdater through the seek bar every second while playback continues. The display changes
 * only when the service plays this playlist at this episode's trackIndex. The repost depends only
 * on isPlaying, so pausing ends the loop.
 */
package com.mivorio.dev232445.app294309;

final class ProgressRunnable2 implements Runnable {

	final Podcast6535_Episode episode;

	ProgressRunnable2(Podcast6535_Episode activity) {
		episode = activity;
	}

	@Override
	public final void run() {
		// Update the seek bar and time label while this episode's item is
		// playing or paused.
		if (episode.seekBar != null && episode.audioService != null) {
			if (episode.audioService.isPlaying() ||
					episode.audioService.isPaused()) {

				boolean isLoaded = (episode.playlist != null &&
						episode.playlist.matches(episode.audioService
								.getPlaylist()));

				boolean isCurrent = (isLoaded && episode.audioService
						.getTrackIndex() == episode.trackIndex);

				if (isCurrent) {
					int position = episode.audioService.getPosition();

					// Zero or a negative position such as -1 shows 0:00 and an empty bar.
					if (position > 0) {
						episode.seekBar.setProgress(position);
						episode.setCurrentTime(FormatUtils.formatDurationMillis(position));
					} else {
						episode.seekBar.setProgress(0);
						episode.setCurrentTime("0:00");
					}
				}

				if (episode.audioService.isPlaying()) {
					// Check in again after a second.
					episode.seekBar.postDelayed(episode.progressUpdater, 1000);
				}
			}
		}
	}
}

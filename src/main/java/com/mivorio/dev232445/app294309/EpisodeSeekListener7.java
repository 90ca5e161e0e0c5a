/*
 * Handles drags on the episode seek bar, treating progress as milliseconds. Programmatic updates,
 * and moves made before the audio service binds, are ignored.
 */
package com.mivorio.dev232445.app294309;

import android.widget.SeekBar;

final class EpisodeSeekListener7 implements SeekBar.OnSeekBarChangeListener {

	final Podcast6535_Episode episode;

	EpisodeSeekListener7(Podcast6535_Episode activity) {
		episode = activity;
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if (fromUser && episode.audioService != null) {
			boolean isLoaded = (episode.playlist != null && episode.playlist
					.matches(episode.audioService.getPlaylist()));

			boolean isCurrent = (isLoaded && episode.audioService
					.getTrackIndex() == episode.trackIndex);

			// Only the track the service is on gets seeked; for other tracks the label and the
			// stored position still change.
			if (isCurrent) {
				episode.audioService.seekTo(progress);
			}
			
			episode.setCurrentTime(FormatUtils.formatDurationMillis(progress));

			// The position is stored under the current URI only while the cache service is bound.
			if (episode.audioCache != null) {
				episode.audioCache
						.putInt(episode.getCurrentUri(), progress);
			}
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {

	}
}

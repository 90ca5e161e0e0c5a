/*
 * Reacts to user drags on the episode seek bar. The audio service seeks only when it holds a
 * matching playlist on the viewed track. The time label, and the position saved in the cache
 * service under the current item id, update on every user change. Programmatic changes, and any
 * change while the audio service is null, are ignored.
 */
package com.mivorio.dev232445.app294309;

import android.widget.SeekBar;

// Seek bar listener
final class ProgressChangeListener implements SeekBar.OnSeekBarChangeListener {
	final Podcast6533_Episode episode;
	
	ProgressChangeListener(final Podcast6533_Episode episode) {
		this.episode = episode;
	}
	
	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if(fromUser && episode.audioService != null) {
			// Only seek the service when it is playing this episode's item
			final boolean active = episode.playlist != null && episode.playlist.matches(episode.audioService.getPlaylist());
			final boolean cached = active && (episode.audioService.getTrackIndex() == episode.trackIndex);
			if(cached) {
				episode.audioService.seekTo(progress);
			}
			
			episode.setCurrentTime(FormatUtils.formatDurationMillis(progress));
			if(episode.cacheService != null) {
				episode.cacheService.putInt(episode.getCurrentItemId(), progress);
			}
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
		// Do nothing
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
		// Do nothing
	}
}

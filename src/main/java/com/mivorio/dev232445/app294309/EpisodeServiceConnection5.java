package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class EpisodeServiceConnection5 implements ServiceConnection {

	final Podcast6535_Episode episode;

	EpisodeServiceConnection5(Podcast6535_Episode activity) {
		episode = activity;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		// A null service ends the callback here, leaving audioBound unset and the playlist
		// untouched.
		episode.audioService = (AudioService) ((ServiceBinder) service).getService();

		if (episode.audioService != null) {
			episode.audioBound = true;

			// The seek bar is refreshed as soon as the service is known, before any playlist
			// decision below.
			episode.updateSeekBar();
		} else {
			return;
		}

		// Make sure the episode has a playlist.
		if (episode.playlist != null) {
			// Get the service's playlist.
			Playlist playlist = episode.audioService.getPlaylist();

			// A missing or empty service playlist is replaced by this episode's own, and playback
			// starts at once.
			if (playlist == null || playlist.size() == 0) {
				// If the playlist is empty, set the local playlist and start
				// playing.
				episode.audioService.setPlaylist(episode.playlist);
				episode.audioService.prepare();
			} else if (episode.playlist.matches(playlist)) {
				// Use the service's playlist so both stay in sync.
				episode.playlist = playlist;
			} else if (playlist.getState() == PlaybackState.Preparing ||
					playlist.getState() == PlaybackState.Playing ||
					playlist.getState() == PlaybackState.Paused) {
				// The service's playlist is in use, so leave it alone.
			} else {
				// If the service's playlist is different and not used by the
				// service, then it's okay to replace it with our own playlist
				// before starting playback.
				episode.audioService.setPlaylist(episode.playlist);
				episode.audioService.prepare();
			}

			// Refresh the options menu.
			episode.invalidateOptionsMenu();						

			// The buffering indicator is hidden only when the service is paused on this same track
			// of the shared playlist.
			if (episode.audioService != null &&
					episode.playlist.getCurrentIndex() == episode.trackIndex &&
					episode.audioService.state == PlaybackState.Paused) {
				
				AudioItem playlistCurrent = episode.playlist
						.getCurrentItem();

				if (playlistCurrent != null &&
						playlistCurrent.isSameAs(episode.audioService
								.getCurrentItem())) {
					
					episode.hideBufferingIndicator();
				}				
			}
		} else {
			// Get the service's playlist.
			Playlist playlist = episode.audioService.getPlaylist();

			// Make sure it's not empty and the service uses player type 2.
			if (playlist != null && playlist.size() > 0 &&
					episode.audioService.getStatus() == 2) {

				// Check if the playlist was queued for this episode.
				String currentId = episode.getClass().getName(); 

				// Without a playlist of its own, the episode adopts the service's only if the
				// playlist name equals this class name or this class name contains its tag;
				// otherwise it returns with nothing loaded.
				if (!currentId.equals(playlist.getActivityClassName()) &&
						!currentId.contains(playlist.getId())) {
					return;
				}

				// Take over the service's playlist.
				episode.playlist = playlist;

				// Load the queued item.
				episode.loadTrack(
						episode.playlist.getCurrentIndex());
			}
		}
	}

	/**
	 * Clearing the reference makes every later callback treat the service as absent.
	 */
	@Override
	public final void onServiceDisconnected(ComponentName name) {
		episode.audioBound = false;
		episode.audioService = null;
	}
}

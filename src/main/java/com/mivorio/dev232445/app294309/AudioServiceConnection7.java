package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection7 implements ServiceConnection {
	final Podcast6533_Episode episode;
	
	AudioServiceConnection7(final Podcast6533_Episode episode) {
		this.episode = episode;
	}
	
	@Override
	public final void onServiceConnected(final ComponentName name, final IBinder service) {
		final ServiceBinder binder = (ServiceBinder) service;
		// The binder must be a ServiceBinder; any other binder type makes this cast throw
		// ClassCastException.
		episode.audioService = (AudioService) binder.getService();
		
		if(episode.audioService != null) {
			episode.audioBound = true;
			episode.updateSeekBar();
			if(episode.playlist != null) {
				final Playlist current = episode.audioService.getPlaylist();
				// Check what we are playing on the service already
				if(current == null || current.size() == 0) {
					// Nothing queued on the service, hand it our playlist
					episode.audioService.setPlaylist(episode.playlist);
					// With nothing queued, binding always starts our playlist playing.
					episode.audioService.prepare();
				} else {
					// The service's current playlist may not be ours
					if(episode.playlist.matches(current)) {
						// Yes, it is ours, update view refs
						episode.playlist = current;
					} else {
						// No, it's not ours; replace it unless it is preparing, playing or paused
						final PlaybackState state = current.getState();
						// A foreign playlist is replaced and played only when it is not preparing,
						// playing or paused, so audio already running is left alone.
						if(state != PlaybackState.Preparing && state != PlaybackState.Playing && state != PlaybackState.Paused) {
							episode.audioService.setPlaylist(episode.playlist);
							episode.audioService.prepare();
						}
					}
				}
				episode.invalidateOptionsMenu();
				if(episode.audioService != null) {
					// Connected to a paused service whose current item is the one we show
					if(episode.playlist.getCurrentIndex() == episode.trackIndex && episode.audioService.state == PlaybackState.Paused) {
						// Restoring needs three matches: our current index is the shown item, the
						// service is paused, and its current source is our current item.
						final AudioItem current2 = episode.playlist.getCurrentItem();
						if(current2 != null && current2.isSameAs(episode.audioService.getCurrentItem())) {
							episode.stopSpinner();
						}
					}
				}
			} else {
				// No playlist of our own yet, adopt the service's if it belongs to this activity
				final Playlist current = episode.audioService.getPlaylist();
				// Adoption needs a non-empty service playlist and mode 2.
				if(current != null && current.size() > 0 && episode.audioService.getStatus() == 2) {
					final String type = episode.getClass().getName();
					// The owner check passes on an exact class-name match or when the class name
					// contains the owner tag.
					if(type.equals(current.getActivityClassName()) || type.contains(current.getId())) {
						episode.playlist = current;
						episode.loadTrack(episode.playlist.getCurrentIndex());
					}
				}
			}
		}
	}

	@Override
	public final void onServiceDisconnected(final ComponentName name) {
		// After a disconnect, callers must null-check audioService before use.
		episode.audioBound = false;
		episode.audioService = null;
	}
}

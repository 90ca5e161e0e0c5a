package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the playback service for one episode screen and decides whose playlist wins. An empty or
 * idle service list is replaced, a matching one is shared and an active one is kept.
 */
final class EpisodePlaybackServiceConnection implements ServiceConnection {
    private final Podcast6540_Episode episode;
    
    EpisodePlaybackServiceConnection(Podcast6540_Episode _episode)
    {
        episode = _episode;
    }
    
	@Override
    public final void onServiceConnected(ComponentName cn, IBinder service) {
		episode.audioService = (AudioService) ((ServiceBinder) service).getService();
        if (episode.audioService != null) {
            // audioBound is set only for a non-null service, so a null one leaves the screen
            // unbound.
            episode.audioBound = true;
            episode.updateSeekBar();
            // If we have a playlist then hand it to the service unless the service
            // already holds an equal or active one
            if (episode.playlist != null) {
                Playlist servicelist = episode.audioService.getPlaylist();
                // If the service list is blank then just assign the new list directly.
                if (servicelist == null || servicelist.size() == 0) {
                    episode.audioService.setPlaylist(episode.playlist);
                    episode.audioService.prepare();
                }
                // Otherwise, compare the service's list with the new one and if they match
                // use the service's playlist reference.
                else if (episode.playlist.matches(servicelist)) {
                    // The service's instance is shared without calling prepare again,
                    // unlike the empty case.
                    episode.playlist = servicelist;
                }
                else if (servicelist.getState() == PlaybackState.Preparing ||
                        servicelist.getState() == PlaybackState.Playing ||
                        servicelist.getState() == PlaybackState.Paused) {
                    // The service list is active, so leave it in place.
                }
                else {
                    // Any state other than Preparing, Playing or Paused lets this screen's list
                    // replace the service's.
                    episode.audioService.setPlaylist(episode.playlist);
                    episode.audioService.prepare();
                }
                
                // We need the menu options to update
                episode.invalidateOptionsMenu();
                
                // If this episode's item is the paused one, start loading it.
                if (episode.audioService != null) {
                    // After the active-list branch this is still the episode's own list, not the
                    // service's. The item comparison below guards that case.
                    if (episode.playlist.getCurrentIndex() == episode.trackIndex) {
                        if (episode.audioService.state == PlaybackState.Paused) {
                            AudioItem item = episode.playlist.getCurrentItem();
                            if (item != null && item.isSameAs(episode.audioService.getCurrentItem())) {
                                episode.startLoading();
                            }
                        }
                    }
                }
            }
            // If we don't have a playlist then take the service's one if it
            // belongs to this episode and the service reports status 2.
            else {
                Playlist servicelist = episode.audioService.getPlaylist();
                // Only a non-empty list is adopted, and only while getStatus() returns 2.
                if (servicelist != null && servicelist.size() > 0 && episode.audioService.getStatus() == 2) {
                    // Determine if the service playlist refers to this episode
                    String epname = episode.getClass().getName();
                    // Ownership matches on the exact episode class name or on the playlist id
                    // appearing inside it.
                    if (epname.equals(servicelist.getActivityClassName()) || epname.contains(servicelist.getId())) {
                        episode.playlist = servicelist;
                        episode.playTrack(episode.playlist.getCurrentIndex());
                    }
                }
            }
        }
    }

	@Override
    public final void onServiceDisconnected(ComponentName arg0) {
        // Both fields are cleared, so later null checks on audioService see the lost binding.
        episode.audioBound = false;
        episode.audioService = null;
    }
}

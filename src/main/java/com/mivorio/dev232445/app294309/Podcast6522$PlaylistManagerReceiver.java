package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Playlist manager results. Each handler replaces the activity's playlist and rebinds the list to
 * it.
 */
public class Podcast6522$PlaylistManagerReceiver extends BroadcastReceiver {
    final Podcast6522 activity;
    public Podcast6522$PlaylistManagerReceiver(Podcast6522 activity) {
        super();
        this.activity = activity;
    }
	@Override
    public void onReceive(Context context, Intent intent) {
    	String action = intent.getAction();
        if ("com.mivorio.dev232445.app294309.Podcast6522.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // This is decided before the playlist is replaced, because the comparison needs the
            // old playlist. A service with no playlist counts as using it.
            boolean playlistActive = (activity.audioService != null
                    && (activity.audioService.getPlaylist() == null
                    || activity.audioService.getPlaylist().matches(activity.playlist)));

            // Loaded playlists always start with repeat off and the current play order, whatever
            // was saved in them.
            RepeatMode repeatMode = RepeatMode.OFF;
            PlayOrder playOrder = activity.getPlaybackOrder();
            Playlist resultPlaylist = (Playlist) intent.getParcelableExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");
            if (resultPlaylist != null) {
                activity.playlist = resultPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(playOrder);
                // The service's current track and playback state are carried over before the list
                // is redrawn, so the playing row stays marked.
                activity.syncServicePlaylist(activity.playlist);
                activity.restoreListState(activity.getListView());

                // A loaded playlist is written back at once; expanded ones are saved by the
                // manager itself.
                activity.savePlaylist();

                // Hand the new playlist to the service if it was using the old one.
                if (playlistActive) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refreshPlaylist();
                }

                activity.invalidateOptionsMenu();
            }
    	} else if ("com.mivorio.dev232445.app294309.Podcast6522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // When no saved playlist could be restored, the playlist is rebuilt by expanding it.
            activity.expandPlaylist();
    	} else if ("com.mivorio.dev232445.app294309.Podcast6522.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

            // Expanded playlist has finished loading.
            boolean playlistActive = (activity.audioService != null
                    && (activity.audioService.getPlaylist() == null
                    || activity.audioService.getPlaylist().matches(activity.playlist)));

            RepeatMode repeatMode = RepeatMode.OFF;
            PlayOrder playOrder = activity.getPlaybackOrder();
            Playlist resultPlaylist = (Playlist) intent.getParcelableExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");
            if (resultPlaylist != null) {
                activity.playlist = resultPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(playOrder);
                activity.syncServicePlaylist(activity.playlist);
                activity.restoreListState(activity.getListView());

                // Hand the new playlist to the service if it was using the old one.
                if (playlistActive) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refreshPlaylist();
                }

                activity.invalidateOptionsMenu();
            }
            // The indicator is hidden even when the result carried no playlist.
            activity.hideRefreshIndicator();
        } else if (!"com.mivorio.dev232445.app294309.Podcast6522.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.mivorio.dev232445.app294309.Podcast6522.PlaylistManager.broadcast.ERROR".equals(action)) {
            String stateName = intent.getStringExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.STATUS");
            if (stateName != null) {
                // valueOf throws IllegalArgumentException for a status name that LoadState does
                // not define.
                LoadState loadState = LoadState.valueOf(stateName);
                switch (loadState) {
                    case ERROR_EXPANDING:
                        activity.hideRefreshIndicator();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}

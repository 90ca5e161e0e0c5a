package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles results from Podcast6529_PlaylistManager. A loaded or expanded playlist replaces the
 * activity's list, with repeat reset to OFF and the activity's shuffle mode applied. It is then
 * passed through adoptPlaylist and rebound. A failed load triggers an expansion instead.
 */
public class Podcast6529$PlaylistManagerReceiver extends BroadcastReceiver {

    public Podcast6529$PlaylistManagerReceiver(Podcast6529 podcast6529) {
        super();
        podcast = podcast6529;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.mivorio.dev232445.app294309.Podcast6529.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // if old audioService is playing, adopt it as the new current
            boolean playing = false;
            // Decided before the playlist field is replaced: true when the service holds no list,
            // or holds the same list as the old playlist.
            if (podcast.audioService != null) {
                Playlist current = podcast.audioService.getPlaylist();
                if (current == null || current.isSameList(podcast.playlist)) {
                    playing = true;
                }
            }
            RepeatMode repeatMode = RepeatMode.OFF;
            ShuffleMode shuffleMode = podcast.getShuffleMode();
            Playlist playlist = (Playlist) intent.getParcelableExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");
            if (playlist != null) {
                podcast.playlist = playlist;
                podcast.playlist.setRepeatMode(repeatMode);
                podcast.playlist.setShuffleMode(shuffleMode);
                podcast.adoptPlaylist(podcast.playlist);
                podcast.bindListAdapter(podcast.getListView());
                // The loaded list is saved again. After an expansion this is skipped because the
                // expand request asks the manager to save.
                podcast.savePlaylist();
                if (playing) {
                    podcast.audioService.setPlaylist(podcast.playlist);
                    podcast.audioService.syncPlaylist();
                }
                // Rebuilds the options menu so the refresh and go-to-current items reflect the new
                // list.
                podcast.invalidateOptionsMenu();
            }
        } else if ("com.mivorio.dev232445.app294309.Podcast6529.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            podcast.expandPlaylist();
        } else if ("com.mivorio.dev232445.app294309.Podcast6529.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // if old audioService is playing, adopt it as the new current
            boolean playing = false;
            if (podcast.audioService != null) {
                Playlist current = podcast.audioService.getPlaylist();
                if (current == null || current.isSameList(podcast.playlist)) {
                    playing = true;
                }
            }
            RepeatMode repeatMode = RepeatMode.OFF;
            ShuffleMode shuffleMode = podcast.getShuffleMode();
            Playlist playlist = (Playlist) intent.getParcelableExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");
            if (playlist != null) {
                podcast.playlist = playlist;
                podcast.playlist.setRepeatMode(repeatMode);
                podcast.playlist.setShuffleMode(shuffleMode);
                podcast.adoptPlaylist(podcast.playlist);
                podcast.bindListAdapter(podcast.getListView());
                if (playing) {
                    podcast.audioService.setPlaylist(podcast.playlist);
                    podcast.audioService.syncPlaylist();
                }
                podcast.invalidateOptionsMenu();
            }
            // The spinner is hidden even when the broadcast carried no playlist.
            podcast.hideProgress();
        } else if ("com.mivorio.dev232445.app294309.Podcast6529.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

        } else if ("com.mivorio.dev232445.app294309.Podcast6529.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusText = intent.getStringExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.STATUS");
            if (statusText != null) {
                // valueOf throws IllegalArgumentException for a status name that PlaylistStatus
                // does not define. Only ERROR_EXPANDING stops the spinner.
                PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                switch (status) {
                    case ERROR_EXPANDING: {
                        podcast.hideProgress();
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }


    final Podcast6529 podcast;
}

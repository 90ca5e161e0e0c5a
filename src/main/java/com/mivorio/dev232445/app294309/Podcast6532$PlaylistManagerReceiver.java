package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast6532$PlaylistManagerReceiver extends BroadcastReceiver {
    final Podcast6532 activity;

    public Podcast6532$PlaylistManagerReceiver(Podcast6532 activity)
    {
        super();
        this.activity = activity;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        Podcast6532 act = activity;
        String action = intent.getAction();

        if ("com.mivorio.dev232445.app294309.Podcast6532.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)){
            // Bundled playlist.
            boolean playlistModified = false;

            // Set modified flag to true if the service has no playlist or already holds this one.
            if (act.audioService != null){
                if (act.audioService.getPlaylist() == null){
                    // Playlist has not been played.
                    playlistModified = true;
                } else if (act.audioService.getPlaylist().contains(act.playlist)){
                    // The current playlist is already in the audio service.
                    playlistModified = true;
                }
            }

            RepeatMode repeatMode = RepeatMode.OFF;
            PlayOrder playOrder = act.getPlaybackOrder();
            Playlist loadedPlaylist = intent.getParcelableExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");

            if (loadedPlaylist != null){
                act.playlist = loadedPlaylist;
                act.playlist.setRepeatMode(repeatMode);
                act.playlist.setPlayOrder(playOrder);

                act.syncServicePlaylist(act.playlist);

                act.refreshListAdapter(act.getListView());

                act.savePlaylistFile();

                if (playlistModified){
                    // Set the playlist in the player.
                    act.audioService.setPlaylist(act.playlist);
                    act.audioService.prepare();
                }

                act.invalidateOptionsMenu();
            }
        } else if ("com.mivorio.dev232445.app294309.Podcast6532.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)){
            // Bundled playlist.
            act.expandPlaylist();
        } else if ("com.mivorio.dev232445.app294309.Podcast6532.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)){
            // Bundled playlist.
            boolean playlistModified = false;

            // Set modified flag to true if the service has no playlist or already holds this one.
            if (act.audioService != null){
                if (act.audioService.getPlaylist() == null){
                    // Playlist has not been played.
                    playlistModified = true;
                } else if (act.audioService.getPlaylist().contains(act.playlist)){
                    // The current playlist is already in the audio service.
                    playlistModified = true;
                }
            }
            RepeatMode repeatMode = RepeatMode.OFF;
            PlayOrder playOrder = act.getPlaybackOrder();

            Playlist loadedPlaylist = intent.getParcelableExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");

            if (loadedPlaylist != null){
                // Expanded from wildcards.
                act.playlist = loadedPlaylist;
                act.playlist.setRepeatMode(repeatMode);
                act.playlist.setPlayOrder(playOrder);

                act.syncServicePlaylist(act.playlist);

                act.refreshListAdapter(act.getListView());

                if (playlistModified){
                    // Set the playlist in the player.
                    act.audioService.setPlaylist(act.playlist);
                    act.audioService.prepare();
                }

                act.invalidateOptionsMenu();
            }

            act.hideRefreshIndicator();
        } else if ("com.mivorio.dev232445.app294309.Podcast6532.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)){
            // Nothing to do.
        } else if ("com.mivorio.dev232445.app294309.Podcast6532.PlaylistManager.broadcast.ERROR".equals(action)){
            String status = intent.getStringExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.STATUS");

            if (status != null){
                LoadState loadState = LoadState.valueOf(status);
                switch (loadState)
                {
                case ERROR_EXPANDING:
                    act.hideRefreshIndicator();
                    break;

                default:
                    break;
                }
            }
        }
    }
}

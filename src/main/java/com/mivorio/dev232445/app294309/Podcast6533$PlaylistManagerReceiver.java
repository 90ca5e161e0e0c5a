package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast6533$PlaylistManagerReceiver extends BroadcastReceiver {
    final Podcast6533 podcast;

    public Podcast6533$PlaylistManagerReceiver(Podcast6533 podcast) {
        super();
        this.podcast = podcast;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean replaceService = false;
        String action = intent.getAction();
        Playlist newList;
        if("com.mivorio.dev232445.app294309.Podcast6533.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            if(this.podcast.audioService != null && (this.podcast.audioService.getPlaylist() == null || this.podcast.audioService.getPlaylist().isSamePlaylist(this.podcast.playlist))) {
                replaceService = true;
            }
            RepeatMode mode = RepeatMode.OFF;
            PlayOrder playOrder = this.podcast.playOrder();
            newList = (Playlist)intent.getParcelableExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");
            if(newList != null) {
                this.podcast.playlist = newList;
                this.podcast.playlist.setRepeatMode(mode);
                this.podcast.playlist.setPlayOrder(playOrder);
                this.podcast.syncPlaylist(this.podcast.playlist);
                this.podcast.bindListAdapter(this.podcast.getListView());
                this.podcast.savePlaylist();
                if(replaceService) {
                    this.podcast.audioService.setPlaylist(this.podcast.playlist);
                    this.podcast.audioService.reset();
                }
                this.podcast.invalidateOptionsMenu();
            }
        } else if("com.mivorio.dev232445.app294309.Podcast6533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            this.podcast.expandPlaylist();
        } else if("com.mivorio.dev232445.app294309.Podcast6533.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            if(this.podcast.audioService != null && (this.podcast.audioService.getPlaylist() == null || this.podcast.audioService.getPlaylist().isSamePlaylist(this.podcast.playlist))) {
                replaceService = true;
            }
            RepeatMode mode = RepeatMode.OFF;
            PlayOrder playOrder = this.podcast.playOrder();
            newList = (Playlist)intent.getParcelableExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");
            if(newList != null) {
                this.podcast.playlist = newList;
                this.podcast.playlist.setRepeatMode(mode);
                this.podcast.playlist.setPlayOrder(playOrder);
                this.podcast.syncPlaylist(this.podcast.playlist);
                this.podcast.bindListAdapter(this.podcast.getListView());
                if(replaceService) {
                    this.podcast.audioService.setPlaylist(this.podcast.playlist);
                    this.podcast.audioService.reset();
                }
                this.podcast.invalidateOptionsMenu();
            }
            this.podcast.hideRefreshProgress();
        } else if(!"com.mivorio.dev232445.app294309.Podcast6533.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev232445.app294309.Podcast6533.PlaylistManager.broadcast.ERROR".equals(action)) {
            String errorCode = intent.getStringExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.STATUS");
            if(errorCode != null) {
                LoadState loadState = LoadState.valueOf(errorCode);
                switch(loadState) {
                    case ERROR_EXPANDING: {
                        this.podcast.hideRefreshProgress();
                    }
                    break;

                default:
                    break;
                }
            }
        }
    }
}

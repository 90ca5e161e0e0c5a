package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * LOADED and EXPANDED replace the playlist, reset repeat to OFF and keep the current play order.
 * They then sync the service and rebind the list. NOT_LOADED starts an expansion instead.
 */
public class Podcast6541$PlaylistManagerReceiver extends BroadcastReceiver {
        final Podcast6541 podcast;

        public Podcast6541$PlaylistManagerReceiver(Podcast6541 activity) {
            podcast = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev232445.app294309.Podcast6541.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, by comparing the service's playlist
                // with the old one. It is also true when the service has no playlist.
                boolean wasPlaying = ((podcast.audioService != null) &&
                        (podcast.audioService.getPlaylist() == null || podcast.audioService.getPlaylist().matchesPlaylist(podcast.playlist)));
                RepeatMode repeatMode = RepeatMode.OFF;
                PlayOrder order = podcast.getPlayOrder();
                Playlist loadedPlaylist = (Playlist) intent.getParcelableExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");

                if (loadedPlaylist != null) {
                    podcast.playlist = loadedPlaylist;
                    podcast.playlist.setRepeatMode(repeatMode);
                    podcast.playlist.setPlayOrder(order);
                    podcast.syncServicePlaylist(podcast.playlist);

                    podcast.bindListAdapter(podcast.getListView());
                    // A loaded playlist is written straight back to the JSON file.
                    podcast.savePlaylist();
                    if (wasPlaying) {
                        podcast.audioService.setPlaylist(podcast.playlist);
                        podcast.audioService.resetPlayer();
                    }
                    podcast.invalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev232445.app294309.Podcast6541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                podcast.expandPlaylist();
            } else if ("com.mivorio.dev232445.app294309.Podcast6541.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = ((podcast.audioService != null) &&
                        (podcast.audioService.getPlaylist() == null || podcast.audioService.getPlaylist().matchesPlaylist(podcast.playlist)));
                RepeatMode repeatMode = RepeatMode.OFF;
                PlayOrder order = podcast.getPlayOrder();
                Playlist expandedPlaylist = (Playlist) intent.getParcelableExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");
                if (expandedPlaylist != null) {
                    podcast.playlist = expandedPlaylist;
                    podcast.playlist.setRepeatMode(repeatMode);
                    podcast.playlist.setPlayOrder(order);
                    podcast.syncServicePlaylist(podcast.playlist);

                    podcast.bindListAdapter(podcast.getListView());
                    if (wasPlaying) {
                        podcast.audioService.setPlaylist(podcast.playlist);
                        podcast.audioService.resetPlayer();
                    }
                    podcast.invalidateOptionsMenu();
                }

                // Hidden even when the broadcast carried no playlist.
                podcast.hideRefreshProgress();
            } else if ("com.mivorio.dev232445.app294309.Podcast6541.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev232445.app294309.Podcast6541.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode = intent.getStringExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a LoadState
                    // constant.
                    LoadState loadState = LoadState.valueOf(statusCode);
                    switch (loadState) {
                        case ERROR_EXPANDING:
                            podcast.hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

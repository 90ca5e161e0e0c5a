package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast6536$PlaylistManagerReceiver extends BroadcastReceiver {

    final Podcast6536 activity;

    public Podcast6536$PlaylistManagerReceiver(Podcast6536 a) {
        activity = a;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.mivorio.dev232445.app294309.Podcast6536.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

            boolean isCurrentService = activity.audioService != null &&
                    (activity.audioService.getPlaylist() == null ||
                    activity.audioService.getPlaylist().isSamePlaylist(
                            activity.playlist));

            RepeatMode repeatMode = RepeatMode.OFF;
            PlayOrder playOrder = activity.getPlaylistOrder();

            Playlist newPlaylist = intent.getParcelableExtra(
                    "com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");
            if (newPlaylist != null) {

                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(playOrder);

                activity.syncPlaylistWithService(activity.playlist);

                activity.restoreListAdapter(activity.getListView());

                activity.savePlaylist();

                if (isCurrentService) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.onPlaylistChanged();
                }

                activity.invalidateOptionsMenu();
            }
        }
        else if ("com.mivorio.dev232445.app294309.Podcast6536.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {

            activity.expandPlaylist();
        }
        else if ("com.mivorio.dev232445.app294309.Podcast6536.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {

            boolean isCurrentService = activity.audioService != null &&
                    (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(
                            activity.playlist));

            RepeatMode repeatMode = RepeatMode.OFF;
            PlayOrder playOrder = activity.getPlaylistOrder();

            Playlist newPlaylist = intent.getParcelableExtra(
                    "com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");
            if (newPlaylist != null) {

                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(playOrder);

                activity.syncPlaylistWithService(activity.playlist);

                activity.restoreListAdapter(activity.getListView());

                if (isCurrentService) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.onPlaylistChanged();
                }

                activity.invalidateOptionsMenu();
            }

            activity.hideRefreshProgress();
        }
        else if ("com.mivorio.dev232445.app294309.Podcast6536.PlaylistManager.broadcast.ERROR".equals(action)) {
            String stateText =
                intent.getStringExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.STATUS");
            if (stateText != null) {
                LoadState state = LoadState.valueOf(stateText);
                switch (state) {
                case ERROR_EXPANDING:
                    activity.hideRefreshProgress();
                    break;
                default:
                    break;
                }
            }
        }
    }
}

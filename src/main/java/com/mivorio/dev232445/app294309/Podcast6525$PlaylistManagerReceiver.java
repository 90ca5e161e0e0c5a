package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast6525$PlaylistManagerReceiver extends BroadcastReceiver {
    final Podcast6525 activity;

    public Podcast6525$PlaylistManagerReceiver(Podcast6525 activity) {
      this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.mivorio.dev232445.app294309.Podcast6525.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            boolean autoPlay = false;
            if (activity.audioService != null) {
                if (activity.audioService.getPlaylist() == null
                        || activity.audioService.getPlaylist().matches(
                                activity.playlist))
                    autoPlay = true;
            }
            Playlist loadedPlaylist = null;
            RepeatMode repeatMode = RepeatMode.OFF;
            PlayOrder playOrder = activity.getShuffleMode();
            loadedPlaylist = (Playlist)intent.getParcelableExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");
            if (loadedPlaylist != null) {
                activity.playlist = loadedPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(playOrder);
                if (activity.audioService != null && activity.playlist != null) {
                    // The service keeps its own playlist when it plays a different one.
                    boolean attach = true;
                    Playlist existingPlaylist = activity.audioService
                            .getPlaylist();
                    if (existingPlaylist != null) {
                        Playlist.isDebug();
                        if (!existingPlaylist.isSameAs(activity.playlist)) {
                            if (existingPlaylist.matches(activity.playlist)) {
                                int lastTrackIndex = existingPlaylist.getCurrentIndex();
                                if (lastTrackIndex == -1
                                        || !AudioItem.isSame(existingPlaylist
                                                .getItem(lastTrackIndex),
                                                activity.audioService
                                                        .getCurrentItem())) {
                                    lastTrackIndex = -1;
                                    AudioItem lastTrack = activity.audioService
                                            .getCurrentItem();
                                    if (lastTrack != null) {
                                        lastTrackIndex = activity.playlist
                                                .indexOf(lastTrack);
                                        if (lastTrackIndex == -1)
                                            lastTrackIndex = activity.playlist
                                                    .indexOfUri(lastTrack.getUri());
                                    }
                                }
                                if (activity.playlist.isValidIndex(lastTrackIndex)) {
                                    activity.playlist.setCurrentIndex(lastTrackIndex);
                                }
                            } else {
                                attach = false;
                            }
                        }
                        if (attach) {
                            PlaybackState state = activity.audioService.getState();
                            activity.playlist.setState(state);
                        }
                    }
                    if (attach) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.refresh();
                    }
                }
                activity.refreshPlaylistList(activity.getListView());
                activity.savePlaylist();
                if (autoPlay) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
                activity.invalidateOptionsMenu();
            }
        } else if ("com.mivorio.dev232445.app294309.Podcast6525.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            activity.expandPlaylist();
        } else if ("com.mivorio.dev232445.app294309.Podcast6525.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean autoPlay = false;
            if (activity.audioService != null) {
                if (activity.audioService.getPlaylist() == null
                        || activity.audioService.getPlaylist().matches(
                                activity.playlist))
                    autoPlay = true;
            }
            Playlist loadedPlaylist = null;
            RepeatMode repeatMode = RepeatMode.OFF;
            PlayOrder playOrder = activity.getShuffleMode();
            loadedPlaylist = (Playlist)intent
                    .getParcelableExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");
            if (loadedPlaylist != null) {
                activity.playlist = loadedPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(playOrder);
                if (activity.audioService != null
                        && activity.playlist != null) {
                    // The service keeps its own playlist when it plays a different one.
                    boolean attach = true;
                    Playlist existingPlaylist = activity.audioService
                            .getPlaylist();
                    if (existingPlaylist != null) {
                        Playlist.isDebug();
                        if (!existingPlaylist.isSameAs(activity.playlist)) {
                            if (existingPlaylist.matches(activity.playlist)) {
                                int lastTrackIndex = existingPlaylist
                                        .getCurrentIndex();
                                if (lastTrackIndex == -1
                                        || !AudioItem.isSame(existingPlaylist
                                                .getItem(lastTrackIndex),
                                                activity.audioService
                                                        .getCurrentItem())) {
                                    lastTrackIndex = -1;
                                    AudioItem lastTrack = activity.audioService
                                            .getCurrentItem();
                                    if (lastTrack != null) {
                                        lastTrackIndex = activity.playlist
                                                .indexOf(lastTrack);
                                        if (lastTrackIndex == -1)
                                            lastTrackIndex = activity.playlist
                                                    .indexOfUri(lastTrack
                                                            .getUri());
                                    }
                                }
                                if (activity.playlist
                                        .isValidIndex(lastTrackIndex)) {
                                    activity.playlist
                                            .setCurrentIndex(lastTrackIndex);
                                }
                            } else {
                                attach = false;
                            }
                        }
                        if (attach) {
                            PlaybackState state = activity.audioService
                                    .getState();
                            activity.playlist.setState(state);
                        }
                    }
                    if (attach) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.refresh();
                    }
                }
                activity.refreshPlaylistList(activity.getListView());
                if (autoPlay) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
                activity.invalidateOptionsMenu();
            }
            activity.hideRefreshProgress();
        } else if ("com.mivorio.dev232445.app294309.Podcast6525.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        } else if ("com.mivorio.dev232445.app294309.Podcast6525.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusString = intent
                    .getStringExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.STATUS");
            if (statusString != null) {
                LoadState status = LoadState.valueOf(statusString);
                switch (status) {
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

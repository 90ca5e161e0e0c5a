package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast6527$PlaylistManagerReceiver extends BroadcastReceiver
{
    public Podcast6527$PlaylistManagerReceiver(Podcast6527 activity)
    {
        super();
        this.activity = activity;
    }
    final Podcast6527 activity;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Podcast6527 capturedActivity = activity;
        String action = intent.getAction();

        if ("com.mivorio.dev232445.app294309.Podcast6527.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action))
        {
            // The playlist was loaded from disk.

            // Check if the audio service has no playlist or plays this one.
            boolean playingFromCollection = false;
            if ((activity.audioService != null) &&
                    ((activity.audioService.getPlaylist() == null) ||
                            activity.audioService.getPlaylist().matches(activity.playlist)))
            {
                playingFromCollection = true;
            }

            RepeatMode repeatMode = RepeatMode.OFF;
            PlayOrder orderMode = activity.getShuffleMode();

            Playlist loadedPlaylist = (Playlist) intent.getParcelableExtra(
                    "com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");
            if (loadedPlaylist != null)
            {
                activity.playlist = loadedPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(orderMode);

                Playlist newList = activity.playlist;
                // Synchronize the new playlist with the playlist of the audio service.
                if ((activity.audioService != null) && (newList != null))
                {
                    boolean attachList = true;
                    Playlist oldList = activity.audioService.getPlaylist();
                    if (oldList != null)
                    {
                        Playlist.checkState();
                        if (!oldList.isIdentical((Object) activity.playlist))
                        {
                            if (oldList.matches(newList))
                            {
                                // Select the track the audio service is playing in the new list.
                                int selectIndex = oldList.getCurrentIndex();
                                if ((selectIndex == -1) || !AudioItem.isSameItem(oldList.getItem(selectIndex),
                                        activity.audioService.getCurrentItem()))
                                {
                                    AudioItem curMediaItem = activity.audioService.getCurrentItem();
                                    if (curMediaItem != null)
                                    {
                                        selectIndex = newList.indexOfItem(curMediaItem);
                                        if (selectIndex == -1)
                                        {
                                            String needle = curMediaItem.getUri();
                                            selectIndex = newList.indexOfUri(needle);
                                        }
                                    }
                                    else
                                    {
                                        selectIndex = -1;
                                    }
                                }

                                if (newList.isValidIndex(selectIndex))
                                    newList.setCurrentIndex(selectIndex);
                            }
                            else
                            {
                                // Different playlist, leave the audio service alone.
                                attachList = false;
                            }
                        }

                        if (attachList)
                            newList.setPlaybackState(activity.audioService.getPlaybackState());
                    }

                    if (attachList)
                    {
                        activity.audioService.setPlaylist(newList);
                        activity.audioService.updatePlaylist();
                    }
                }

                activity.refreshListAdapter(activity
                                .getListView());

                // Save the playlist to disk.
                activity.savePlaylist();

                // Hand the new playlist to the audio service if it had no playlist or played this one.
                if (playingFromCollection)
                {
                    activity.audioService
                            .setPlaylist(activity.playlist);
                    activity.audioService
                            .updatePlaylist();
                }

                // Update all actionbar items.
                activity.invalidateOptionsMenu();
            }
        }
        else if ("com.mivorio.dev232445.app294309.Podcast6527.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action))
        {
            // The playlist was not loaded from disk. Expand the current list.
            activity.expandPlaylist();
        }
        else if ("com.mivorio.dev232445.app294309.Podcast6527.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action))
        {
            // The playlist was expanded.

            // Check if the audio service has no playlist or plays this one.
            boolean playingFromCollection = false;
            if ((activity.audioService != null) &&
                    ((activity.audioService.getPlaylist() == null) ||
                            activity.audioService.getPlaylist().matches(activity.playlist)))
            {
                playingFromCollection = true;
            }

            RepeatMode repeatMode = RepeatMode.OFF;
            PlayOrder orderMode = activity.getShuffleMode();

            Playlist loadedPlaylist = (Playlist) intent.getParcelableExtra(
                    "com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");
            if (loadedPlaylist != null)
            {
                activity.playlist = loadedPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(orderMode);

                Playlist newList = activity.playlist;
                // Synchronize the new playlist with the playlist of the audio service.
                if ((activity.audioService != null) && (newList != null))
                {
                    boolean attachList = true;
                    Playlist oldList = activity.audioService.getPlaylist();
                    if (oldList != null)
                    {
                        Playlist.checkState();
                        if (!oldList.isIdentical((Object) activity.playlist))
                        {
                            if (oldList.matches(newList))
                            {
                                // Select the track the audio service is playing in the new list.
                                int selectIndex = oldList.getCurrentIndex();
                                if ((selectIndex == -1) || !AudioItem.isSameItem(oldList.getItem(selectIndex),
                                        activity.audioService.getCurrentItem()))
                                {
                                    AudioItem curMediaItem = activity.audioService.getCurrentItem();
                                    if (curMediaItem != null)
                                    {
                                        selectIndex = newList.indexOfItem(curMediaItem);
                                        if (selectIndex == -1)
                                        {
                                            String needle = curMediaItem.getUri();
                                            selectIndex = newList.indexOfUri(needle);
                                        }
                                    }
                                    else
                                    {
                                        selectIndex = -1;
                                    }
                                }

                                if (newList.isValidIndex(selectIndex))
                                    newList.setCurrentIndex(selectIndex);
                            }
                            else
                            {
                                // Different playlist, leave the audio service alone.
                                attachList = false;
                            }
                        }

                        if (attachList)
                            newList.setPlaybackState(activity.audioService.getPlaybackState());
                    }

                    if (attachList)
                    {
                        activity.audioService.setPlaylist(newList);
                        activity.audioService.updatePlaylist();
                    }
                }

                activity.refreshListAdapter(activity
                                .getListView());

                // Hand the new playlist to the audio service if it had no playlist or played this one.
                if (playingFromCollection)
                {
                    activity.audioService
                            .setPlaylist(activity.playlist);
                    activity.audioService
                            .updatePlaylist();
                }

                // Update all actionbar items.
                activity.invalidateOptionsMenu();
            }

            // Stop showing the progress view in place of the refresh icon.
            activity.hideRefreshProgress();
        }
        else if ("com.mivorio.dev232445.app294309.Podcast6527.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action))
        {
            // Don't do anything at this time.
        }
        else if ("com.mivorio.dev232445.app294309.Podcast6527.PlaylistManager.broadcast.ERROR"
                .equals(action))
        {
            // There was an error in the playlist manager.
            String stateName =
                    intent.getStringExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.STATUS");

            if (stateName != null)
            {
                LoadState state = LoadState
                        .valueOf(stateName);

                switch (state)
                {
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

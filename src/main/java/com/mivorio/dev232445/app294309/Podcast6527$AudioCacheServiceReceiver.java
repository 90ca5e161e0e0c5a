package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

public class Podcast6527$AudioCacheServiceReceiver extends BroadcastReceiver
{
    public Podcast6527$AudioCacheServiceReceiver(Podcast6527 activity)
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

        if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(action))
        {
            // The cache status of an item changed, redraw the list.
            BaseAdapter baseAdapter = (BaseAdapter) activity.getListAdapter();
            if (baseAdapter != null)
            {
                baseAdapter.notifyDataSetChanged();
            }
        }

        else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
        {
            // Perform action on the receipt of this item in the cache.
            String path = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
            if ((path != null) && (path.length() > 0))
            {
                int index = -1;
                if (activity.playlist != null)
                    index = activity.playlist.indexOfUri(path);
                if ((index != -1) && intent
                        .getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false))
                {
                    // Hand the playlist to the audio service and play the downloaded item.
                    {
                        if (activity.audioService != null)
                        {
                            activity.audioService.setPlaylist(activity.playlist);
                            activity.audioService.updatePlaylist();
                            activity.audioService.setManualControl(true);
                        }
                    }

                    Intent msgIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY",
                            null, activity, AudioService.class);
                    msgIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", index);
                    msgIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE",
                            2);
                    activity.startService(msgIntent);
                    activity.startAudioService();
                }
            }
        }
        else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(action))
        {
            // Perform action on the deletion of this item.
            String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
            if ((fromUri != null) && (fromUri.length() > 0))
            {
                if ((activity.playlist != null) &&
                        (activity.playlist.indexOfUri(fromUri) != -1))
                {
                    Toast.makeText(activity, context.getString(
                            R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
        }
        else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(action))
        {
            // The cache info file was loaded.
            String filename = intent.getStringExtra(
                    "com.mivorio.dev232445.app294309.extra.FILENAME");
            if ((filename != null) &&
                    filename.equals("Podcast6527_cache.dat"))
            {
                // Start the cache sync task.
                activity.cacheLoadTask = new CacheSyncTask(activity);
                if (activity.cacheLoadTask != null)
                    activity.cacheLoadTask.execute();

                // Redraw the list.
                BaseAdapter baseAdapter = (BaseAdapter) activity.getListAdapter();
                if (baseAdapter != null)
                {
                    baseAdapter.notifyDataSetChanged();
                }
            }
        }
        else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED".equals(action))
        {
            // Don't do anything at this time.
        }
        else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR".equals(action))
        {
            // Don't do anything at this time.
        }
    }
}

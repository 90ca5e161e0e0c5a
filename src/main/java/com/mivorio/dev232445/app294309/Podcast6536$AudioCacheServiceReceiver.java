package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

public class Podcast6536$AudioCacheServiceReceiver extends BroadcastReceiver {

    final Podcast6536 activity;

    public Podcast6536$AudioCacheServiceReceiver(Podcast6536 a) {
        activity = a;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        final Podcast6536 activity = this.activity;

        String action = intent.getAction();
        if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

            String uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
            if (uri != null && uri.length() > 0) {
                int trackIndex = activity.playlist != null
                    ? activity.playlist.indexOfUri(uri)
                    : -1;
                    if (trackIndex != -1) {
                        boolean auto = intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
                        if (auto) {
                            if (activity.audioService != null) {
                                activity.audioService.setPlaylist(activity.playlist);
                                activity.audioService.onPlaylistChanged();
                                activity.audioService.setUserInitiated(true);
                            }

                            Intent playIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null,
                                    activity, AudioService.class);
                            playIntent.putExtra(
                                    "com.mivorio.dev232445.app294309.extra.TRACK_INDEX",
                                    trackIndex);
                            playIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE",
                                    2);
                            activity.startService(playIntent);
                            activity.startAudioService();
                        }
                    }
            }
        }
        else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(action)) {

            String uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
            if (uri != null && uri.length() > 0) {
                int trackIndex = activity.playlist != null
                        ? activity.playlist.indexOfUri(uri)
                        : -1;
                if (trackIndex != -1) {
                    Toast.makeText(activity, context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(action)) {

            String filename = intent.getStringExtra(
                    "com.mivorio.dev232445.app294309.extra.FILENAME");
            if (filename != null && filename.equals("Podcast6536_cache.dat")) {
                activity.cacheLoadTask =
                        new PlaylistRefreshTask(activity);
                if (activity.cacheLoadTask != null) {
                    activity.cacheLoadTask.execute();
                }

                BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

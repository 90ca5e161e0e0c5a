package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

public class Podcast6532$AudioCacheServiceReceiver extends BroadcastReceiver {
    final Podcast6532 activity;

    public Podcast6532$AudioCacheServiceReceiver(Podcast6532 activity)
    {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Podcast6532 act = activity;
        String action = intent.getAction();

        if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(action)){
            BaseAdapter adapter = (BaseAdapter)act.getListAdapter();

            if (adapter != null){
                adapter.notifyDataSetChanged();
            }
        } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)){
            String url = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");

            if (url != null && url.length() > 0 && act.playlist != null){
                int itemIndex = act.playlist.indexOfUrl(url);

                if (itemIndex != -1){
                    boolean playNow = intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);

                    if (playNow){
                        if (act.audioService != null){
                            act.audioService.setPlaylist(act.playlist);
                            act.audioService.prepare();
                            act.audioService.setAutoPlay(true);
                        }

                        Intent playIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, act, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", itemIndex);
                        playIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
                        act.startService(playIntent);
                        act.bindAudioService();
                    }
                }
            }
        } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(action)){
            String url = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");

            if (url != null && url.length() > 0){
                boolean cached = (act.playlist != null) ? (act.playlist.indexOfUrl(url) != -1) : false;

                if (cached){
                    Toast.makeText(act, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
        } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(action)){
            String filename = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");

            if (filename != null && filename.equals("Podcast6532_cache.dat")){
                act.cacheLoadTask = new EpisodeRefreshTask(act);

                if (act.cacheLoadTask != null){
                    act.cacheLoadTask.execute(new Void[]{});
                }

                BaseAdapter baseAdapter = (BaseAdapter)act.getListAdapter();

                if (baseAdapter != null){
                    baseAdapter.notifyDataSetChanged();
                }
            }
        } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED".equals(action)){
            // Nothing to do.
        } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR".equals(action)){
            // Nothing to do.
        }
    }
}

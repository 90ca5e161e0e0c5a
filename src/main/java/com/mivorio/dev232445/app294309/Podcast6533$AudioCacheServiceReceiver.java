package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

public class Podcast6533$AudioCacheServiceReceiver extends BroadcastReceiver {
    final Podcast6533 podcast;

    public Podcast6533$AudioCacheServiceReceiver(Podcast6533 podcast) {
        super();
        this.podcast = podcast;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            BaseAdapter adapter = (BaseAdapter)this.podcast.getListAdapter();
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else if(!"com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED".equals(action) && !"com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            if("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(action)) {
                String downloadedUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
                if(downloadedUri != null && downloadedUri.length() > 0 && this.podcast.playlist != null && this.podcast.playlist.indexOfUrl(downloadedUri) != -1) {
                    Toast.makeText(this.podcast, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
                if(fileName != null && fileName.equals("Podcast6533_cache.dat")) {
                    this.podcast.startCacheRefresh();
                    BaseAdapter adapter = (BaseAdapter)this.podcast.getListAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if(!"com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED".equals(action) && "com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR".equals(action)) {
            }
        } else {
            String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
            if(fromUri != null && fromUri.length() > 0) {
                int downloadIndex = this.podcast.playlist != null ? this.podcast.playlist.indexOfUrl(fromUri) : -1;
                if(downloadIndex != -1 && intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false)) {
                    if(this.podcast.audioService != null) {
                        this.podcast.audioService.setPlaylist(this.podcast.playlist);
                        this.podcast.audioService.reset();
                        this.podcast.audioService.setAutoPlay(true);
                    }
                    Intent playIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, this.podcast, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", downloadIndex);
                    playIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
                    this.podcast.startService(playIntent);
                    this.podcast.bindAudioService();
                }
            }
        }
    }
}

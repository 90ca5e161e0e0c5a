package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

/**
 * Handles cache service broadcasts while the activity is started. STATUS_CHANGE redraws the list,
 * DELETED toasts only for items in this playlist, and LOADED reacts only to this screen's cache
 * file.
 */
public class Podcast6541$AudioCacheServiceReceiver extends BroadcastReceiver {
        final Podcast6541 podcast;

        public Podcast6541$AudioCacheServiceReceiver(Podcast6541 activity) {
            podcast = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED".equals(action)) {
                // See if we are waiting to play the file.
                String url = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    int index = -1;
                    if (podcast.playlist != null) {
                        index = podcast.playlist.indexOfUrl(url);
                    }
                    if (index != -1) {
                        if (intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false)) {
                            // The service may be unbound. The PLAY intent still starts it, and
                            // startAudioService then binds it.
                            if (podcast.audioService != null) {
                                podcast.audioService.setPlaylist(podcast.playlist);
                                podcast.audioService.resetPlayer();
                                podcast.audioService.setAutoStart(true);
                            }
                            Intent start = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, podcast, AudioService.class);
                            start.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", index);
                            start.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
                            podcast.startService(start);
                            podcast.startAudioService();
                        }
                    }
                }
            } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    int index = -1;
                    if (podcast.playlist != null) {
                        index = podcast.playlist.indexOfUrl(url);
                    }
                    if (index != -1) {
                        if (intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false)) {
                            if (podcast.audioService != null) {
                                podcast.audioService.setPlaylist(podcast.playlist);
                                podcast.audioService.resetPlayer();
                                podcast.audioService.setAutoStart(true);
                            }

                            Intent start = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, podcast, AudioService.class);
                            start.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", index);
                            start.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
                            podcast.startService(start);
                            podcast.startAudioService();
                        }
                    }
                }
            } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (podcast.playlist != null) {
                        // Check if item is in playlist.
                        int index = podcast.playlist.indexOfUrl(url);
                        if (index != -1) {
                            Toast.makeText(podcast, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
                // Other screens' cache files are ignored. Only this one starts the cache status
                // task and redraws the list.
                if (filename != null && filename.equals("Podcast6541_cache.dat")) {
                    podcast.startCacheLoadTask();

                    BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR".equals(action)) {
            }
        }
    }

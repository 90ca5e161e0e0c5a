package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

/**
 * Reacts to cache broadcasts only when they concern the uri shown by the episode screen.
 */
public class Podcast6529_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
		final Podcast6529_Episode episode;
		
        public Podcast6529_Episode$AudioCacheServiceReceiver(final Podcast6529_Episode activity) {
            this.episode = activity;
        }

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(action)) {
				// see if my cache, and update view
				final String f = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
				// Must equal the cache file name passed to saveCache in onStop.
				if (f != null && f.equals("Podcast6529_cache.dat")) {
					// update downloaded item state
					episode.updateDownloadMenuItems();				}
				
			} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				final String u = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (u != null && u.length() > 0 && u.equals(episode.getCurrentUri())) {
					// update downloaded item state
					episode.updateDownloadMenuItems();
				}

			} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				
				final String u = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (u != null && u.length() > 0 && u.equals(episode.getCurrentUri())) {

					// hide progress
					if (episode.downloadProgress == null) {
						episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
					}
					if (episode.downloadProgress != null) {
						episode.downloadProgress.setVisibility(View.GONE);
					}
					
					// update state/icon/menu option
					episode.updateDownloadMenuItems();
					
					// With AUTOPLAY, the finished download starts playing at the shown track. The
					// service position, when known, is stored with state PLAYING.
					if (intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false)) {
                        final Intent si = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY");
                        episode.setStatus(CacheState.PLAYING);
						
						// -1 means no position is known, so only the state is written to the
						// cache.
						int pos = -1;

						if (u != null && episode.audioCacheService != null && episode.playlist != null) {
							if (episode.audioService != null) {
								// some progress
								pos = episode.audioService.getPosition();
							}
	
                            if (pos != -1) {
                            	episode.audioCacheService.putItemWithState(u, pos, CacheState.PLAYING);
                            } else {
                            	episode.audioCacheService.putState(u, CacheState.PLAYING);
                            }

						}

						// tell the service what to play
						si.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", episode.trackIndex);
						si.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
						episode.startAudioService(si);
					} else {
						// Without AUTOPLAY, the same position rule applies but the state is
						// DOWNLOADED.
						episode.setStatus(CacheState.DOWNLOADED);
						
						int pos = -1;
						
						if (u != null && episode.audioCacheService != null && episode.playlist != null) {
							if (episode.audioService != null) {
								// some progress
								pos = episode.audioService.getPosition();
							}
	
                            if (pos != -1) {
                            	episode.audioCacheService.putItemWithState(u, pos, CacheState.DOWNLOADED);
                            } else {
                            	episode.audioCacheService.putState(u, CacheState.DOWNLOADED);
                            }
						}
					}
				}
			} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(action)) {
				final String u = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (u != null && u.length() > 0 && u.equals(episode.getCurrentUri())) {
					
					episode.setStatusText(context.getString(R.string.status_deleted));
					
					if (episode.handler != null) {
						// Runs AudioCacheReceiverRunnable 4500 ms (4.5 s) after the deleted status
						// is shown.
						episode.handler.postDelayed(new AudioCacheReceiverRunnable(this), 4500);
					}
					
					Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				} 

			} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED".equals(action)) {
				final String u = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (u != null && u.length() > 0 && u.equals(episode.getCurrentUri())) {
					
					episode.setStatus(CacheState.CANCELLED);
					
					// update download item state and menu option
					episode.updateDownloadMenuItems();
				} 
				
			} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR".equals(action)) {
				final String u = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (u != null && u.length() > 0 && u.equals(episode.getCurrentUri())) {

					final String e = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
					if (e != null && e.length() > 0) {
						episode.setStatusText("Error: " + e);
					} else {
						episode.setStatus(CacheState.ERROR);
					}
					
					// update download item state and menu option
					episode.updateDownloadMenuItems();
				}

				
			} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// STATUS_CHANGE names the uri in the FILE extra, not FROM_URI.
				final String u = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
				if (u != null && u.length() > 0 && u.equals(episode.getCurrentUri())) {
					
					final String stateText = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATUS");
					if (stateText != null) {
						CacheState cs;
						try {
							// Unknown state names become null and are ignored.
							cs = Enum.valueOf(CacheState.class, stateText);
						} catch (IllegalArgumentException ex) {
							cs = null;
						}
						
						if (cs != null) {
							episode.setStatus(cs);
							
							// update download item state and menu option
							episode.updateDownloadMenuItems();
						}
					}
				}
			}
		}
        
    }

package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * PLAYLIST_LOADED and PLAYLIST_EXPANDED both install the received playlist with repeat OFF, sync
 * the service and rebind the adapter; only LOADED saves the result. PLAYLIST_NOT_LOADED starts an
 * expansion.
 */
public class Podcast6539$PlaylistManagerReceiver extends BroadcastReceiver {

	final Podcast6539 podcast;

	public Podcast6539$PlaylistManagerReceiver(Podcast6539 activity) {
		super();
		podcast = activity;
	}
	
    @Override
    public void onReceive(final Context context, final Intent intent) {    
        boolean updateMenus = false;
        String action = intent.getAction();
        if ("com.mivorio.dev232445.app294309.Podcast6539.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        	// Computed before the playlist is replaced, because it compares against the old one. A
        	// service with no playlist counts as playing this one.
        	boolean isPlaying = podcast.audioService != null && (podcast.audioService.getPlaylist() == null || podcast.audioService.getPlaylist().matches(podcast.playlist));
        	RepeatMode repeatMode = RepeatMode.OFF;
	        PlayOrder playOrder = podcast.getPlayOrder();         
	        Playlist playlist2 = intent.getParcelableExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");
	        if (playlist2 != null) {
	        	podcast.playlist = playlist2;

                podcast.playlist.setRepeatMode(repeatMode);
                podcast.playlist.setPlayOrder(playOrder);

                podcast.syncServicePlaylist(podcast.playlist);
	        	
	        	podcast.updateListAdapter(podcast.getListView());
	        	
	            podcast.savePlaylist();
	            
	            boolean updateService = isPlaying;
	            if (updateService) {
                    podcast.audioService.setPlaylist(podcast.playlist);
	            	podcast.audioService.updateState();
                }
                
                //update menu items
		        updateMenus = true;
	        }    
        } else if ("com.mivorio.dev232445.app294309.Podcast6539.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        	// No saved playlist could be loaded, so one is built by expanding.
        	podcast.expandPlaylist();
        } else if ("com.mivorio.dev232445.app294309.Podcast6539.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        } else if ("com.mivorio.dev232445.app294309.Podcast6539.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        	boolean isPlaying = podcast.audioService != null && (podcast.audioService.getPlaylist() == null || podcast.audioService.getPlaylist().matches(podcast.playlist));
        	RepeatMode repeatMode = RepeatMode.OFF;
	        PlayOrder playOrder = podcast.getPlayOrder();         
	        Playlist playlist2 = intent.getParcelableExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");
	        if (playlist2 != null) {
	        	podcast.playlist = playlist2;

                podcast.playlist.setRepeatMode(repeatMode);
	            podcast.playlist.setPlayOrder(playOrder);

                podcast.syncServicePlaylist(podcast.playlist);
	        	
	        	podcast.updateListAdapter(podcast.getListView());
	            
	            boolean updateService = isPlaying;
	            if (updateService) {
                    podcast.audioService.setPlaylist(podcast.playlist);
	            	podcast.audioService.updateState();
	            }
                
                //update menu items
		        updateMenus = true;
	        }    
		    // The spinner is hidden even when the broadcast carried no playlist.
		    podcast.hideRefreshProgress();
		    
        } else if (!"com.mivorio.dev232445.app294309.Podcast6539.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
	        if ("com.mivorio.dev232445.app294309.Podcast6539.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorName = intent.getStringExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.STATUS");
                if (errorName != null) {
	                // valueOf throws IllegalArgumentException for a status name that is not a
	                // LoadState.
	                LoadState error = LoadState.valueOf(errorName);
                	switch (error) {
                	case ERROR_EXPANDING:
                        podcast.hideRefreshProgress();
                		break;
                	default:
                		break;
                	}
                }        		
	        }  
        }
        
        if (updateMenus) {
	        // Rebuilds the menu so goto_current_track and the refresh item reflect the new
	        // playlist.
	        podcast.invalidateOptionsMenu();
        }
    }
}

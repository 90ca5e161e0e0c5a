package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast6536_Episode$FileDownloaderReceiver extends BroadcastReceiver {
	final Podcast6536_Episode episode;
    public Podcast6536_Episode$FileDownloaderReceiver(Podcast6536_Episode episode)
    {
      this.episode = episode;
    }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    // Every branch acts only on broadcasts for the shown track's URL.
    if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUrl()))
        {
        	long progressBytes = intent.getLongExtra("com.mivorio.dev232445.app294309.extra.PROGRESS_BYTES", 0L);
        	long totalBytes = intent.getLongExtra("com.mivorio.dev232445.app294309.extra.TOTAL_BYTES", 0L);
        	
        	// With a known total, the text shows both sizes and the bar tracks bytes. With no
        	// total, only the byte count is shown and the bar is left as it is.
        	if (totalBytes > 0L)
            {
        		episode.setStatusText("Downloading " + FormatUtils.formatSizeWithTotal(progressBytes, totalBytes, episode.getString(R.string.progress_size_format_string)));
        		if (episode.downloadProgress == null) {
        			episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
        		}
        		if (episode.downloadProgress != null) {
            		// ProgressBar takes int values, so both counts go through FormatUtils.toInt.
            		// For example, 512 of 1024 keeps the bar visible and 1024 of 1024 hides it.
            		episode.downloadProgress.setMax(FormatUtils.toInt(totalBytes));
        	    	episode.downloadProgress.setProgress(FormatUtils.toInt(progressBytes));
        	    	episode.downloadProgress.setVisibility(
            		        FormatUtils.toInt(progressBytes) < FormatUtils.toInt(totalBytes) ? View.VISIBLE : View.GONE);
        		}
            }
            else {
            	episode.setStatusText("Downloading " + FormatUtils.formatSize(progressBytes, "%.1f %s"));
            }
        	episode.updateDownloadMenuItems();
        }
    }
    else if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUrl()))
        {
        	Podcast6536_Episode.access$3200(episode, CacheState.CANCELLED);
        	// A cancelled download hides the bar and refreshes the menu items for the new state.
        	if (episode.downloadProgress == null) {
    			episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
    		}
    		if (episode.downloadProgress != null) {
        		episode.downloadProgress.setVisibility(View.GONE);
    		}
    		episode.updateDownloadMenuItems();
        }
    }
    else if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUrl()))
        {
        	String errorMessage = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
			if (errorMessage != null && errorMessage.length() > 0) {
				episode.setStatusText("Error: " + errorMessage);
			}
			else {
				Podcast6536_Episode.access$3200(episode, CacheState.ERROR);
			}
			
			// An error hides the bar the same way as a cancel.
			if (episode.downloadProgress == null) {
    			episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
    		}
    		if (episode.downloadProgress != null) {
        		episode.downloadProgress.setVisibility(View.GONE);
    		}
    		episode.updateDownloadMenuItems();
        }
    }
   }
}

package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Handles file downloader broadcasts, but only for the URI of the episode shown.
 */
public class Podcast6541_Episode$FileDownloaderReceiver extends BroadcastReceiver {

	final Podcast6541_Episode episode;

	public Podcast6541_Episode$FileDownloaderReceiver(Podcast6541_Episode episode) {
		this.episode = episode;
    }
	
	@Override
	public void onReceive(Context context, Intent intent) {
		final String broadcastAction = intent.getAction();
		if("com.mivorio.dev232445.app294309.FileDownloader.broadcast.PROGRESS".equals(broadcastAction)){
			final String uriString = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if(uriString != null && uriString.length() > 0 && uriString.equals(episode.getCurrentUri())){
				final long progressBytes = intent.getLongExtra("com.mivorio.dev232445.app294309.extra.PROGRESS_BYTES", 0);
				final long totalBytes = intent.getLongExtra("com.mivorio.dev232445.app294309.extra.TOTAL_BYTES", 0);
				// With a known total, the status shows the bytes done and the total and drives the
				// progress bar. With a total of 0, only the downloaded size is shown and the bar
				// is left alone.
				if(totalBytes > 0) {
					episode.setStatusText("Downloading " + FormatUtils.formatSizeWithTotal(progressBytes, totalBytes, episode.getString(R.string.progress_size_format_string)));
					// ProgressBar takes ints, so both byte counts are narrowed with
					// FormatUtils.toInt.
					final int currentProgressBytes = FormatUtils.toInt(progressBytes); 
					final int totalProgressBytes = FormatUtils.toInt(totalBytes);
					if(episode.downloadProgress == null) {
						episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
					}
					if(episode.downloadProgress != null) {
						episode.downloadProgress.setMax(totalProgressBytes);
						episode.downloadProgress.setProgress(currentProgressBytes);
						// The bar hides once progress reaches the total: 5 of 10 stays visible,
						// and 10 of 10 is hidden.
						episode.downloadProgress.setVisibility(currentProgressBytes < totalProgressBytes ? View.VISIBLE : View.GONE);
					}
				} else {
					episode.setStatusText("Downloading " + FormatUtils.formatSize(progressBytes, "%.1f %s"));
				}
				episode.updateMenuVisibility();
			}
    	} else if("com.mivorio.dev232445.app294309.FileDownloader.broadcast.CANCELLED".equals(broadcastAction)) {
    		final String uriString = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if(uriString != null && uriString.length() > 0 && uriString.equals(episode.getCurrentUri())){
				episode.showCacheState(CacheState.CANCELLED);
				if(episode.downloadProgress == null) {
					episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
				}
				if(episode.downloadProgress != null) {
					episode.downloadProgress.setVisibility(View.GONE);
				}
				episode.updateMenuVisibility();
			}
    	} else if("com.mivorio.dev232445.app294309.FileDownloader.broadcast.ERROR".equals(broadcastAction)) {
    		final String uriString = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if(uriString != null && uriString.length() > 0 && uriString.equals(episode.getCurrentUri())){
				final String errorMessage = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
				if(errorMessage != null && errorMessage.length() > 0){
					episode.setStatusText("Error: " + errorMessage);
				}else {
					episode.showCacheState(CacheState.ERROR);
				}
				if(episode.downloadProgress == null) {
					episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
				}
				if(episode.downloadProgress != null) {
					episode.downloadProgress.setVisibility(View.GONE);
				}
				episode.updateMenuVisibility();
			}
    	}
	}
};

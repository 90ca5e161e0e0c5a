package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Shows download progress, cancel and error for the uri on the episode screen.
 */
public class Podcast6529_Episode$FileDownloaderReceiver extends BroadcastReceiver {
	
		final Podcast6529_Episode episode;
		
        public Podcast6529_Episode$FileDownloaderReceiver(final Podcast6529_Episode activity) {
            this.episode = activity;
        }		

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// show progress

				final String u = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (u != null && u.length() > 0 && u.equals(episode.getCurrentUri())) {
					final long bytes =  intent.getLongExtra("com.mivorio.dev232445.app294309.extra.PROGRESS_BYTES", 0);
					final long total =  intent.getLongExtra("com.mivorio.dev232445.app294309.extra.TOTAL_BYTES", 0);

					// A total of 0 means the size is unknown, so only the byte count is shown.
					if (total > 0) {
						episode.setStatusText("Downloading " + FormatUtils.formatSizeWithTotal(bytes, total, episode.getString(R.string.progress_size_format_string)));
						
						// update progress bar
						if (episode.downloadProgress == null) {
							episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
						}
						if (episode.downloadProgress != null) {
							// ProgressBar takes ints, so both byte counts go through
							// FormatUtils.toInt.
							episode.downloadProgress.setMax(FormatUtils.toInt(total));
							episode.downloadProgress.setProgress(FormatUtils.toInt(bytes));
	
							// Hidden once the bytes reach the total; for example, 5000000 of
							// 5000000 gives GONE.
							episode.downloadProgress.setVisibility(FormatUtils.toInt(bytes) < FormatUtils.toInt(total) ? View.VISIBLE: View.GONE);
						}
					} else {
						episode.setStatusText("Downloading " + FormatUtils.formatSize(bytes, "%.1f %s"));
					}
					
					// update downloaded item state
					episode.updateDownloadMenuItems();

				} 

			} else if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String u = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (u != null && u.length() > 0 && u.equals(episode.getCurrentUri())) {
					
					episode.setStatus(CacheState.CANCELLED);
					
					// hide progress bar
					if (episode.downloadProgress == null) {
						episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
					}
					if (episode.downloadProgress != null) {
						episode.downloadProgress.setVisibility(View.GONE);
					}
					
					// update download item state and menu option
					episode.updateDownloadMenuItems();
				} 

				
			} else if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.ERROR".equals(action)) {
				final String u = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (u != null && u.length() > 0 && u.equals(episode.getCurrentUri())) {

					final String e = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
					// A non-empty message is shown verbatim; otherwise the ERROR state label is
					// used.
					if (e != null && e.length() > 0) {
						episode.setStatusText("Error: " + e);
					} else {
						episode.setStatus(CacheState.ERROR);
					}
	
					// hide progress bar
					if (episode.downloadProgress == null) {
						episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
					}
					if (episode.downloadProgress != null) {
						episode.downloadProgress.setVisibility(View.GONE);
					}
					
					// update download item state and menu option
					episode.updateDownloadMenuItems();
				}
			}
		}
        
    }

package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Shows download progress, cancellation and errors for the shown episode only.
 */
public class Podcast6537_Episode$FileDownloaderReceiver extends BroadcastReceiver {
	final Podcast6537_Episode activity;
	
	public Podcast6537_Episode$FileDownloaderReceiver(Podcast6537_Episode activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
	
		if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.PROGRESS".equals(action)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {										
				if (fromUri.equals(activity.getCurrentUri())) {
					long progress = intent.getLongExtra("com.mivorio.dev232445.app294309.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.mivorio.dev232445.app294309.extra.TOTAL_BYTES", 0);						
					
					// With an unknown total of zero or below, only the byte count is shown and the
					// bar is left alone.
					if (total > 0) {
						activity.setStatus("Downloading " + FormatUtils.formatSizeWithTotal(progress, total, activity.getString(R.string.progress_size_format_string)));
						// ProgressBar takes ints, so byte counts pass through FormatUtils.toInt.
						int pval = FormatUtils.toInt(progress);
						int tval = FormatUtils.toInt(total);												
						
						if (activity.downloadProgress == null)
							activity.downloadProgress = (ProgressBar) activity.findViewById(R.id.download_progress);
						
						if (activity.downloadProgress != null) {
							activity.downloadProgress.setMax(tval);
							activity.downloadProgress.setProgress(pval);
							// The bar hides once progress reaches the total, for example at 5 MB
							// of 5 MB.
							activity.downloadProgress.setVisibility(pval < tval ? View.VISIBLE : View.GONE);
						}
					} else {
						activity.setStatus("Downloading " + FormatUtils.formatSize(progress, "%.1f %s"));
					}
					
					activity.updateMenuItems();
				}
			}			
		} else if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.CANCELLED".equals(action)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {														
				if (fromUri.equals(activity.getCurrentUri())) {
					activity.showPlayerState(CacheState.CANCELLED);
						
					if (activity.downloadProgress == null)
						activity.downloadProgress = (ProgressBar) activity.findViewById(R.id.download_progress);

					if (activity.downloadProgress != null)															
						activity.downloadProgress.setVisibility(View.GONE);															

					activity.updateMenuItems();
				}
			}
		} else if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.ERROR".equals(action)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {														
				if (fromUri.equals(activity.getCurrentUri())) {
					String msg = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
					if (msg != null && msg.length() > 0)
						activity.setStatus("Error: " + msg);
					else 
						activity.showPlayerState(CacheState.ERROR);						
						
					if (activity.downloadProgress == null)
						activity.downloadProgress = (ProgressBar) activity.findViewById(R.id.download_progress);

					if (activity.downloadProgress != null)															
						activity.downloadProgress.setVisibility(View.GONE);															

					activity.updateMenuItems();
				}
			}
		}			
	}
}

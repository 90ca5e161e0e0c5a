package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Shows download progress for the shown track from file downloader broadcasts.
 */
public class Podcast6525_Episode$FileDownloaderReceiver extends BroadcastReceiver
{
	final Podcast6525_Episode episode;

	public Podcast6525_Episode$FileDownloaderReceiver(Podcast6525_Episode episode)
	{
		super();

		this.episode = episode;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.PROGRESS".equals(action))
		{
			String uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if (uri != null &&
					uri.length() > 0 &&
					uri.equals(this.episode.getCurrentUri()))
			{
				long progress = intent.getLongExtra("com.mivorio.dev232445.app294309.extra.PROGRESS_BYTES", 0);
				long total = intent.getLongExtra("com.mivorio.dev232445.app294309.extra.TOTAL_BYTES", 0);
				// A total of 0 or less means unknown size: only the bytes so far are shown, and
				// the bar is left alone.
				if (total > 0)
				{
					this.episode.setStatusText("Downloading " + FormatUtils.formatSizeWithTotal(progress, total, this.episode.getString(R.string.progress_size_format_string)));

					// ProgressBar takes ints. Example: 3000000 of 12000000 bytes sets max 12000000
					// and progress 3000000; the bar hides once progress reaches the total.
					int intProgress = FormatUtils.toInt(progress);
					int intTotal = FormatUtils.toInt(total);

					if (this.episode.downloadProgress == null)
					{
						this.episode.downloadProgress = (ProgressBar)this.episode.findViewById(R.id.download_progress);
					}
					if (this.episode.downloadProgress != null)
					{
						this.episode.downloadProgress.setMax(intTotal);
						this.episode.downloadProgress.setProgress(intProgress);
						this.episode.downloadProgress.setVisibility(intProgress < intTotal ? View.VISIBLE : View.GONE);
					}
				}
				else
				{
					this.episode.setStatusText("Downloading " + FormatUtils.formatSize(progress, "%.1f %s"));
				}
	
				this.episode.updateMenuItems();
			}
		}
		else if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.CANCELLED".equals(action))
		{
			String uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if (uri != null
					&& uri.length() > 0 &&
					uri.equals(this.episode.getCurrentUri()))
			{
				// Cancel and error both hide the bar and refresh the menu.
				this.episode.setStatus(CacheState.CANCELLED);

				if (this.episode.downloadProgress == null)
				{
					this.episode.downloadProgress = (ProgressBar)this.episode.findViewById(R.id.download_progress);
				}
				if (this.episode.downloadProgress != null)
				{
					this.episode.downloadProgress.setVisibility(View.GONE);
				}
				
				this.episode.updateMenuItems();
			}
		}
		else if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.ERROR".equals(action))
		{
			String uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if (uri != null
					&& uri.length() > 0 &&
					uri.equals(this.episode.getCurrentUri()))
			{
				String errorMessage = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
				// A message from the sender is preferred over the generic ERROR text.
				if (errorMessage != null && errorMessage.length() > 0)
				{
					this.episode.setStatusText("Error: " + errorMessage);
				}
				else
				{
					this.episode.setStatus(CacheState.ERROR);
				}

				if (this.episode.downloadProgress == null)
				{
					this.episode.downloadProgress = (ProgressBar)this.episode.findViewById(R.id.download_progress);
				}
				if (this.episode.downloadProgress != null)
				{
					this.episode.downloadProgress.setVisibility(View.GONE);
				}
				
				this.episode.updateMenuItems();
			}
		}
	}
}

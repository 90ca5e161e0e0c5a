package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Shows progress, cancellation and errors for downloads of the shown track's file. Events about
 * other files are ignored.
 */
public class Podcast6522_Episode$FileDownloaderReceiver extends BroadcastReceiver
{
	final Podcast6522_Episode episode;
		
	public Podcast6522_Episode$FileDownloaderReceiver(Podcast6522_Episode podcast6522_episode)
	{
		episode = podcast6522_episode;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
        String string;
        long total;
        long progress;
		if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.PROGRESS".equals(action))
		{
			string = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if (string != null && string.length() > 0 && string.equals(episode.getCurrentFile()))
			{
				progress = intent.getLongExtra("com.mivorio.dev232445.app294309.extra.PROGRESS_BYTES", 0L);
				total = intent.getLongExtra("com.mivorio.dev232445.app294309.extra.TOTAL_BYTES", 0L);
				// With a known total, the bar and a "done of total" text are shown. A total of 0
				// means unknown, and then only the bytes so far are shown and the bar is left as
				// it is.
				if (total > 0L)
				{
					episode.setStatusText((new StringBuilder("Downloading ")).append(FormatUtils.formatProgress(progress, total, episode.getString(R.string.progress_size_format_string))).toString());
					Podcast6522_Episode.setDownloadProgress(episode, FormatUtils.toProgressValue(progress), FormatUtils.toProgressValue(total));
				}
				else
				{
					episode.setStatusText((new StringBuilder("Downloading ")).append(FormatUtils.formatSize(progress, "%.1f %s")).toString());
				}
				episode.updateMenuItems();
			}
		}
		else if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.CANCELLED".equals(action))
		{
			string = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if (string != null && string.length() > 0 && string.equals(episode.getCurrentFile()))
			{
				Podcast6522_Episode.showCacheState(episode, CacheState.CANCELLED);
				Podcast6522_Episode.hideDownloadProgress(episode);
				episode.updateMenuItems();
			}
		}
		else if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.ERROR".equals(action))
		{
			string = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if (string != null && string.length() > 0 && string.equals(episode.getCurrentFile()))
			{
				String error = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
				if (error != null && error.length() > 0)
				{
					episode.setStatusText((new StringBuilder("Error: ")).append(error).toString());
				}
				else
				{
					Podcast6522_Episode.showCacheState(episode, CacheState.ERROR);
				}
				// On error, the bar is hidden and the menu is refreshed so download is offered
				// again.
				Podcast6522_Episode.hideDownloadProgress(episode);
				episode.updateMenuItems();
			}
		}
	}
}

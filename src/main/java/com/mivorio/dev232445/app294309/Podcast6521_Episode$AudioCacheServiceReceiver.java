package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

/**
 * A broadcast receiver for intents from the audio cache service.
 */
public class Podcast6521_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
	/** The activity to update. */
	final Podcast6521_Episode activity;

	/**
	 * Create a new instance of the class using the specified activity.
	 * 
	 * @param activity The activity to update.
	 */
	public Podcast6521_Episode$AudioCacheServiceReceiver(Podcast6521_Episode activity) {
		this.activity = activity;
	}

	/**
	 * Every branch except LOADED ignores broadcasts whose URI is null, empty or not the shown
	 * track's URI. STATUS_CHANGE reads the URI from the FILE extra; the others use FROM_URI.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(action)) {
			/* Get the name of the loaded cache file. */
			final String filename = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
			/* If the filename is the activity cache then update the menu items. */
			if (filename != null && filename.equals("Podcast6521_cache.dat")) {
				activity.updateMenuItems();
			}
		} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADING".equals(action)) {
			/* Get the URI for the download. */
			final String uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			/* Make sure the URI is valid and is for the current track. */
			if (uri != null && uri.length() > 0 && uri.equals(activity.getCurrentUrl())) {
				/* Update the download cancel and delete menu items. */
				activity.updateMenuItems();
			}
		} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			/* Get the URI for the download. */
			final String uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			/* Make sure the URI is valid and is for the current track. */
			if (uri != null && uri.length() > 0 && uri.equals(activity.getCurrentUrl())) {
				/* Hide the download progress. */
				if (activity.downloadProgress == null) {
					activity.downloadProgress = (ProgressBar) activity.findViewById(R.id.download_progress);
				}
				if (activity.downloadProgress != null) {
					activity.downloadProgress.setVisibility(View.GONE);
				}
				/* Update the download cancel and delete menu items. */
				activity.updateMenuItems();
				/* Check if we need to play the file. */
				final boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
				// With autoplay, the state becomes PLAYING and the service's current position (ms)
				// is stored with it. With no bound audio service the position is -1 and only the
				// state is stored.
				if (autoPlay) {
					/* Create the intent to start playing the file. */
					final Intent startIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY");
					/* Set the status to playing. */
					activity.showStatus(CacheState.PLAYING);
					/* We must have the file URI to play. */
					if (uri != null) {
						if (activity.cacheService != null && activity.playlist != null) {
							/* Update cache entry with new status. */
							final int cachedPosition = activity.audioService != null ?
									activity.audioService.getPosition() : -1;
							if (cachedPosition != -1) {
								activity.cacheService.putItemWithState(uri, cachedPosition, CacheState.PLAYING);
							} else {
								activity.cacheService.putState(uri, CacheState.PLAYING);
							}
						}
					}
					// The track sent is the one shown when the broadcast arrives.
					startIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", activity.trackIndex);
					startIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
					activity.startAudioService(startIntent);
				} else {
					/* Show the status as downloaded. */
					activity.showStatus(CacheState.DOWNLOADED);
					// Without autoplay, the same bookkeeping is done with DOWNLOADED as the state.
					if (uri != null) {
						if (activity.cacheService != null && activity.playlist != null) {
							final int cachedPosition = activity.audioService != null ?
									activity.audioService.getPosition() : -1;
							if (cachedPosition != -1) {
								activity.cacheService.putItemWithState(uri, cachedPosition, CacheState.DOWNLOADED);
							} else {
								activity.cacheService.putState(uri, CacheState.DOWNLOADED);
							}
						}
					}
				}
			}
		} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(action)) {
			final String uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if (uri != null && uri.length() > 0 && uri.equals(activity.getCurrentUrl())) {
				/* Set the status to "Deleted" rather than the state of the file. */
				activity.setStatusMessage(context.getString(R.string.status_deleted));
				/* Set a timed remove for the message. */
				if (activity.handler != null) {
					// The "Deleted" text stays for 4500 ms (4.5 s) before the runnable runs.
					activity.handler.postDelayed(new ReceiverStateRunnable(this), 4500);
				}
				Toast.makeText(activity, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
			}
		} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED".equals(action)) {
			/* Get the URI for the download. */
			final String uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			/* Make sure the URI is valid and is for the current track. */
			if (uri != null && uri.length() > 0 && uri.equals(activity.getCurrentUrl())) {
				activity.showStatus(CacheState.CANCELLED);
				/* Update the download cancel and delete menu items. */
				activity.updateMenuItems();
			}
		} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR".equals(action)) {
			/* Get the URI for the download. */
			final String uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			/* Make sure the URI is valid and is for the current track. */
			if (uri != null && uri.length() > 0 && uri.equals(activity.getCurrentUrl())) {
				final String errorMessage = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
				// A non-empty error message from the service takes priority over the generic ERROR
				// label.
				if (errorMessage != null && errorMessage.length() > 0) {
					activity.setStatusMessage("Error: " + errorMessage);
				} else {
					activity.showStatus(CacheState.ERROR);
				}
				/* Update the download cancel and delete menu items. */
				activity.updateMenuItems();
			}
		} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			/* Get the URI for the file to update. */
			final String uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
			/* Check if the URI is valid and is for the current track. */
			if (uri != null && uri.length() > 0 && uri.equals(activity.getCurrentUrl())) {
				/* Get the new state. */
				final String state = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATUS");
				if (state != null) {
					// valueOf throws IllegalArgumentException for a name that is not a CacheState
					// constant, so STATUS must carry an exact constant name.
					final CacheState cacheState = CacheState.valueOf(state);
					activity.showStatus(cacheState);
					/* Update the download menu items for the new state. */
					activity.updateMenuItems();
				}
			}
		}
	}
}

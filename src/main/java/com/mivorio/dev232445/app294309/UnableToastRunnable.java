package com.mivorio.dev232445.app294309;

import android.widget.Toast;

final class UnableToastRunnable implements Runnable {

	final Podcast6536 podcast;

	UnableToastRunnable(Podcast6536 activity) {
		podcast = activity;
	}

	/**
	 * Closes the loading dialog, then tells the user with a long toast that no metadata came back.
	 */
	@Override
	public final void run() {
		// Remove the loading message.
		podcast.removeDialog(3);

		// Show toast indicating metadata couldn't be retrieved.
		Toast.makeText(podcast,
				"Unable to get track info for that item.",
				Toast.LENGTH_LONG).show();
	}
}

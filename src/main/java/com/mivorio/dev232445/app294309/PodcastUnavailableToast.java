/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained for the item.
 */
package com.mivorio.dev232445.app294309;

import android.widget.Toast;

final class PodcastUnavailableToast implements Runnable {
	final Podcast6538 podcast;

	PodcastUnavailableToast(Podcast6538 podcast) {
		this.podcast = podcast;
	}

	@Override
	public void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, "Unable to get track info for that item.", Toast.LENGTH_LONG)
				.show();
	}
}

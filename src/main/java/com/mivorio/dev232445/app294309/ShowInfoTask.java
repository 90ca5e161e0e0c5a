/*
 * Runnable that closes dialog 3, clears the pending info task and item, and fills the info fields
 * from the item's title and description only. Artist, album, year and stream text are left blank,
 * the scroll is reset and dialog 2 is opened.
 */
package com.mivorio.dev232445.app294309;

final class ShowInfoTask implements Runnable {
		final Podcast6520 activity;
		final AudioItem item;

		ShowInfoTask(Podcast6520 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void run() {
			this.activity.removeDialog(3);
			this.activity.trackInfoTask = null;
			this.activity.trackInfoItem = null;
			this.activity.trackInfoTitle = this.item.getTitle();
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
			this.activity.trackInfoShoutcast = "";
			this.activity.trackInfoDescription = this.item
					.getDescription();
			this.activity.trackInfoScrollY = 0;
			this.activity.showingTrackInfo = true;
			this.activity.showDialog(2);
		}
	}

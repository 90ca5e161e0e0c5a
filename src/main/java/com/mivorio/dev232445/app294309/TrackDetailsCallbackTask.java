/*
 * Metadata callback that closes dialog 3 and clears the info task. It fills the track info dialog
 * from the item's title and description plus artist, album and year from the loaded metadata, then
 * opens dialog 2.
 */
package com.mivorio.dev232445.app294309;

final class TrackDetailsCallbackTask implements MetadataListener {
		final AudioItem item;
		final Podcast6520 activity;

		TrackDetailsCallbackTask(Podcast6520 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onMetadataLoaded(TrackInfo trackInfo) {
			this.activity.removeDialog(3);
			this.activity.trackInfoTask = null;
			this.activity.trackInfoTitle = this.item.getTitle();
			// Null metadata leaves artist, album and year as empty strings rather than null.
			if (trackInfo != null) {
				this.activity.trackInfoArtist = trackInfo.getArtist();
				this.activity.trackInfoAlbum = trackInfo.getAlbum();
				this.activity.trackInfoYear = trackInfo.getYear();
			} else {
				this.activity.trackInfoArtist = "";
				this.activity.trackInfoAlbum = "";
				this.activity.trackInfoYear = "";
			}
			this.activity.trackInfoShoutcast = "";
			this.activity.trackInfoDescription = this.item
					.getDescription();
			this.activity.trackInfoScrollY = 0;
			this.activity.showingTrackInfo = true;
			this.activity.trackInfoItem = null;
			this.activity.showDialog(2);
		}
	}

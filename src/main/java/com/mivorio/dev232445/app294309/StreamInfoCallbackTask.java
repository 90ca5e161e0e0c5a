/*
 * Receives stream info for an item and shows it in the track info dialog. It closes dialog 3,
 * clears the task, builds the title and stream status text, blanks artist, album and year, takes
 * the description from the item, resets the scroll, clears the pending item and opens dialog 2.
 */
package com.mivorio.dev232445.app294309;

final class StreamInfoCallbackTask implements StreamInfoCallback {
		final AudioItem item;
		final Podcast6520 activity;

		StreamInfoCallbackTask(Podcast6520 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onStreamInfo(StreamInfo streamInfo) {
			this.activity.removeDialog(3);
			this.activity.trackInfoTask = null;
			// Null or the shared empty instance, compared by identity, means no stream data: the
			// title is the item's alone and the stream text is blank.
			if (streamInfo == null || streamInfo == StreamInfo.empty()) {
				this.activity.trackInfoTitle = this.item.getTitle();
				this.activity.trackInfoShoutcast = "";
			} else {
				String eol = System.getProperty("line.separator");
				Podcast6520 trackInfoDescription;
				// A non-empty song title is appended after a blank line, so the item title Show
				// and the song Tune give Show, two line separators, then Tune.
				if (streamInfo.getSongTitle().length() > 0) {
					trackInfoDescription = this.activity;
					StringBuilder actionInfoBuilder = new StringBuilder();
					trackInfoDescription.trackInfoTitle = actionInfoBuilder.append(this.item.getTitle()).append(eol).append(eol).append(streamInfo.getSongTitle()).toString();
				} else {
					this.activity.trackInfoTitle = this.item.getTitle();
				}
				// Any non-zero status counts as online.
				String statusText = streamInfo.getStatus() != 0 ? "online" : "offline";
				trackInfoDescription = this.activity;
				StringBuilder actionInfoBuilder = new StringBuilder();
				// One fact per line, for example Status: online, then Current Listeners: 12 (9
				// unique), then peak, max and bitrate values.
				trackInfoDescription.trackInfoShoutcast = actionInfoBuilder.append("Status: ").append(statusText).append(eol).append("Current Listeners: ").append(streamInfo.getCurrentListeners()).append(" (").append(streamInfo.getUniqueListeners()).append(" unique)").
						append(eol).append("Peak Listeners: ").append(streamInfo.getPeakListeners()).append(eol).append("Max Listeners: ").append(streamInfo.getMaxListeners()).append(eol).append("Bitrate: ").append(streamInfo.getBitrate()).toString();
			}
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
			this.activity.trackInfoDescription = this.item.getDescription();
			this.activity.trackInfoScrollY = 0;
			this.activity.showingTrackInfo = true;
			this.activity.trackInfoItem = null;
			this.activity.showDialog(2);
		}
	}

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
			Podcast6520.access$4200(this.activity);
			this.activity.trackInfoTitle = this.item.getTitle();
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
			Podcast6520.access$4600(this.activity);
			this.activity.showingTrackInfo = true;
			Podcast6520.access$4900(this.activity);
			this.activity.showDialog(2);
		}
	}

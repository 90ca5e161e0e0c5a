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
			Podcast6520.access$4200(this.activity);
			Podcast6520.access$4900(this.activity);
			this.activity.trackInfoTitle = this.item.getTitle();
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
			this.activity.trackInfoShoutcast = "";
			this.activity.trackInfoDescription = this.item
					.getDescription();
			Podcast6520.access$4600(this.activity);
			this.activity.showingTrackInfo = true;
			this.activity.showDialog(2);
		}
	}

package com.mivorio.dev232445.app294309;

final class PodcastInfoRunnable implements Runnable {
   final AudioItem item;
   final Podcast6541 podcast;

   PodcastInfoRunnable(Podcast6541 podcast, AudioItem item) {
      this.podcast = podcast;
      this.item = item;
   }

   @Override
   public final void run() {
      this.podcast.removeDialog(3);
      Podcast6541.clearTrackInfo(this.podcast);
      // Here updateTrackInfo runs before the fields are filled, while the metadata callback runs
      // it afterwards.
      Podcast6541.updateTrackInfo(this.podcast);
      this.podcast.trackInfoTitle = this.item.getTitle();
      this.podcast.trackInfoArtist = "";
      this.podcast.trackInfoAlbum = "";
      this.podcast.trackInfoYear = "";
      this.podcast.trackInfoShoutcast = "";
      this.podcast.trackInfoDescription = this.item.getDescription();
      Podcast6541.prepareTrackInfo(this.podcast);
      this.podcast.showingTrackInfo = true;
      this.podcast.showDialog(2);
   }
}

/*
 * Shows the track info dialog for an item using only its title and description, with artist,
 * album, year and stream fields empty. Before that it removes dialog 3 and drops the pending task.
 */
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
      this.podcast.trackInfoTask = null;
      // Here trackInfoItem is cleared before the fields are filled, while the metadata callback
      // clears it afterwards.
      this.podcast.trackInfoItem = null;
      this.podcast.trackInfoTitle = this.item.getTitle();
      this.podcast.trackInfoArtist = "";
      this.podcast.trackInfoAlbum = "";
      this.podcast.trackInfoYear = "";
      this.podcast.trackInfoShoutcast = "";
      this.podcast.trackInfoDescription = this.item.getDescription();
      // The scroll offset resets to 0, which ScrollToPositionRunnable5 applies to the dialog's
      // scroll view.
      this.podcast.trackInfoScrollY = 0;
      this.podcast.showingTrackInfo = true;
      this.podcast.showDialog(2);
   }
}

/*
 * Receives loaded track metadata for a podcast list item and shows it in dialog 2 after removing
 * dialog 3. Artist, album and year come from the track, or become empty strings when it is null.
 * Title and description always come from the item.
 */
package com.mivorio.dev232445.app294309;

final class PodcastInfoCallback implements MetadataListener {
   final AudioItem item;
   final Podcast6541 podcast;

   PodcastInfoCallback(Podcast6541 podcast, AudioItem item) {
      this.podcast = podcast;
      this.item = item;
   }

   @Override
   public final void onMetadataLoaded(TrackInfo track) {
      this.podcast.removeDialog(3);
      // With the task reference gone, PodcastTaskCancelListener has no task left to cancel.
      this.podcast.trackInfoTask = null;
      this.podcast.trackInfoTitle = this.item.getTitle();
      if (track != null) {
         this.podcast.trackInfoArtist = track.getArtist();
         this.podcast.trackInfoAlbum = track.getAlbum();
         this.podcast.trackInfoYear = track.getYear();
      } else {
         this.podcast.trackInfoArtist = "";
         this.podcast.trackInfoAlbum = "";
         this.podcast.trackInfoYear = "";
      }

      this.podcast.trackInfoShoutcast = "";
      this.podcast.trackInfoDescription = this.item.getDescription();
      // The scroll offset resets so ScrollToPositionRunnable5 opens the new info at the top.
      this.podcast.trackInfoScrollY = 0;
      this.podcast.showingTrackInfo = true;
      this.podcast.trackInfoItem = null;
      this.podcast.showDialog(2);
   }
}

/*
 * Fills the playlist screen's track info from stream server statistics and shows dialog 2 after
 * removing dialog 3. With usable info, the title gains the current song after a blank line and a
 * listener summary is built. Otherwise only the item title is set and the summary is empty.
 */
package com.mivorio.dev232445.app294309;

final class StreamInfoCallback9 implements StreamInfoCallback {
   final AudioItem item;
   final Podcast6542 podcast;

   StreamInfoCallback9(Podcast6542 podcast, AudioItem item) {
      this.podcast = podcast;
      this.item = item;
   }

   @Override
   public final void onStreamInfo(StreamInfo streamInfo) {
      this.podcast.removeDialog(3);
      this.podcast.loadTask = null;
      String line;
      // StreamInfo.empty() is compared by reference and counts as no info, the same as null.
      if (streamInfo != null && streamInfo != StreamInfo.empty()) {
         line = System.getProperty("line.separator");
         if (streamInfo.getSongTitle().length() > 0) {
            // E.g. item title Radio and song Tune give Radio, two line separators, then Tune.
            this.podcast.trackInfoTitle = this.item.getTitle() + line + line + streamInfo.getSongTitle();
         } else {
            this.podcast.trackInfoTitle = this.item.getTitle();
         }

         // Any nonzero status reads as online.
         String status = streamInfo.getStatus() != 0?"Status: online":"Status: offline";
         this.podcast.trackInfoShoutcast = status + line + "Current Listeners: " + streamInfo.getCurrentListeners() + " (" + streamInfo.getUniqueListeners() + " unique)" + line + "Peak Listeners: " + streamInfo.getPeakListeners() + line + "Max Listeners: " + streamInfo.getMaxListeners() + line + "Bitrate: " + streamInfo.getBitrate();
      } else {
         this.podcast.trackInfoTitle = this.item.getTitle();
         this.podcast.trackInfoShoutcast = "";
      }

      this.podcast.trackInfoArtist = "";
      this.podcast.trackInfoAlbum = "";
      this.podcast.trackInfoYear = "";
      this.podcast.trackInfoDescription = this.item.getDescription();
      this.podcast.trackInfoScrollY = 0;
      this.podcast.showingTrackInfo = true;
      this.podcast.trackInfoItem = null;
      this.podcast.showDialog(2);
   }
}

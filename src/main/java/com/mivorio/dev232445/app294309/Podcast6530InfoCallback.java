package com.mivorio.dev232445.app294309;

/**
 * Builds the title and stream statistics text from server stats, then opens dialog 2.
 */
final class Podcast6530InfoCallback implements StreamInfoCallback
{
   /**
    * Call back for stream details from the server.
    *
    * @param details the details
    */
   @Override
   public final void onStreamInfo(final StreamInfo details)
   {
      podcast.removeDialog(3);
      podcast.trackInfoTask = null;

      // show info on UI
      if ((details != null) && (details != StreamInfo.empty()))
      {
         // get line separator
         final String crlf = System.getProperty("line.separator");

         // check for extra info
         if (details.getSongTitle().length() > 0)
         {
            // Extra info follows the title after one blank line, for example "Title", then an
            // empty line, then the extra text.
            podcast.trackInfoTitle = item.getTitle() + crlf + crlf + details.getSongTitle();
         }
         else
         {
            podcast.trackInfoTitle = item.getTitle();
         }

         // format the statistics
         podcast.trackInfoShoutcast = ((details.getStatus() != 0) ? "Status: online" : "Status: offline") + crlf +
                              "Current Listeners: " + details.getCurrentListeners() + " (" +
                              details.getUniqueListeners() + " unique)" + crlf +
                              "Peak Listeners: " + details.getPeakListeners() + crlf + "Max Listeners: " +
                              details.getMaxListeners() + crlf + "Bitrate: " + details.getBitrate();
      }
      else
      {
         // Null or empty details show only the title, with no statistics.
         podcast.trackInfoTitle = item.getTitle();
         podcast.trackInfoShoutcast = "";
      }
      // Metadata fields are always cleared here, so dialog 2 shows only title, statistics and
      // description.
      podcast.trackInfoArtist = "";
      podcast.trackInfoAlbum = "";
      podcast.trackInfoYear = "";
      podcast.trackInfoDescription = item.getDescription();

      podcast.trackInfoScrollY = 0;

      // this can now be shown
      podcast.showingTrackInfo = true;

      podcast.pendingTrackInfoItem = null;

      podcast.showDialog(2);
   }

   // Constructors
   /**
    * Instantiates a new podcast6530 info callback.
    *
    * @param podcast the podcast
    * @param item    the item
    */
   Podcast6530InfoCallback(final Podcast6530 podcast, final AudioItem item)
   {
      this.podcast = podcast;
      this.item = item;
   }

   final AudioItem item;
   final Podcast6530 podcast;
}

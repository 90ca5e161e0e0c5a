package com.mivorio.dev232445.app294309;

/**
 * Fills every track info field from the loaded metadata, then opens dialog 2.
 */
final class Podcast6529InfoCallback implements MetadataListener
{
   /**
    * Call back for details from the metadata of the streaming media.
    *
    * @param details the details
    */
   @Override
   public final void onMetadataLoaded(final TrackInfo details)
   {
      // Dialog 3 and the blink are cleared before the fields are filled.
      podcast.removeDialog(3);
      podcast.trackInfoTask = null;

      podcast.trackInfoTitle = item.getTitle();
      // Null details give empty artist, album and year, never null. Every field is reassigned, so
      // nothing carries over from an earlier item.
      if (details != null)
      {
         podcast.trackInfoArtist = details.getArtist();
         podcast.trackInfoAlbum = details.getAlbum();
         podcast.trackInfoYear = details.getYear();
      }
      else
      {
         podcast.trackInfoArtist = "";
         podcast.trackInfoAlbum = "";
         podcast.trackInfoYear = "";
      }
      podcast.trackInfoShoutcast = "";
      podcast.trackInfoDescription = item.getDescription();

      podcast.trackInfoScrollY = 0;

      // this can now be shown
      podcast.showingTrackInfo = true;

      podcast.pendingTrackInfoItem = null;

      podcast.showDialog(2);
   }

   // Constructors
   /**
    * Instantiates a new podcast6529 info callback.
    *
    * @param podcast the podcast
    * @param item    the item
    */
   Podcast6529InfoCallback(final Podcast6529 podcast, final AudioItem item)
   {
      this.podcast = podcast;
      this.item = item;
   }

   final AudioItem item;
   final Podcast6529 podcast;
}

package com.mivorio.dev232445.app294309;

/**
 * Shows the item's own title and description with empty metadata fields, without waiting for
 * details.
 */
final class Podcast6529InfoRunnable implements Runnable
{
   /**
    * Runs the action that should be performed.
    */
   @Override
   public final void run()
   {
      podcast.removeDialog(3);
      podcast.trackInfoTask = null;
      podcast.pendingTrackInfoItem = null;

      // Every track info field is reassigned, so nothing from a previous item remains in dialog 2.
      podcast.trackInfoTitle = item.getTitle();
      podcast.trackInfoArtist = "";
      podcast.trackInfoAlbum = "";
      podcast.trackInfoYear = "";
      podcast.trackInfoShoutcast = "";
      podcast.trackInfoDescription = item.getDescription();

      podcast.trackInfoScrollY = 0;

      podcast.showingTrackInfo = true;
      podcast.showDialog(2);
   }

   // Constructors
   /**
    * Instantiates a new podcast6529 info runnable.
    *
    * @param podcast the podcast
    * @param item    the item
    */
   Podcast6529InfoRunnable(final Podcast6529 podcast, final AudioItem item)
   {
      this.podcast = podcast;
      this.item = item;
   }

   final AudioItem item;
   final Podcast6529 podcast;
}

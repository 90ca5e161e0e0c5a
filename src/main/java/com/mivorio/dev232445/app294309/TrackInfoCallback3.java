/*
 * Fills the list screen's track info fields when an item's metadata arrives and shows dialog 2.
 * The title and description come from the item. Artist, album and year come from the result, or
 * become empty when it is null, and the stream summary is always cleared.
 */
package com.mivorio.dev232445.app294309;

final class TrackInfoCallback3 implements MetadataListener {
    private final Podcast6540 podcast;
    private final AudioItem item;
    
    TrackInfoCallback3(Podcast6540 _podcast, AudioItem _item)
    {
        podcast = _podcast;
        item = _item;
    }
    
    @Override
    public final void onMetadataLoaded(TrackInfo result)
    {
        podcast.removeDialog(3);
        // Clearing the task before showing keeps CancelTaskListener6 from cancelling a lookup that
        // has already finished.
        podcast.trackInfoTask = null;

        podcast.trackInfoTitle = item.getTitle();
        if (result != null) {
            podcast.trackInfoArtist = result.getArtist();
            podcast.trackInfoAlbum = result.getAlbum();
            podcast.trackInfoYear = result.getYear();
        }
        else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.getDescription();
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.trackInfoItem = null;
        podcast.showDialog(2);
    }    
}

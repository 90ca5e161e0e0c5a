/*
 * Shows track info for an item using only its title and description. It first removes dialog 3,
 * drops the pending task and item, and clears the artist, album, year and stream fields.
 */
package com.mivorio.dev232445.app294309;

final class TrackInfoRunnable implements Runnable {
    private final Podcast6540 podcast;
    private final AudioItem item;
    
    TrackInfoRunnable(Podcast6540 _podcast, AudioItem _item)
    {
        podcast = _podcast;
        item = _item;
    }
    
    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        podcast.trackInfoTask = null;
        podcast.trackInfoItem = null;
        podcast.trackInfoTitle = item.getTitle();
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.getDescription();
        podcast.trackInfoScrollY = 0;
        // The flag is set before showDialog(2), so it holds while the dialog is up, until
        // DismissClickListener3 or DismissCancelListener3 resets it.
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}

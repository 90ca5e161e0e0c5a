/*
 * Shows dialog 2 with only the item's title and description after removing dialog 3 and clearing
 * the pending task and item. Artist, album, year and stream status are blanked, and the item is
 * cleared before these fields are set.
 */
package com.mivorio.dev232445.app294309;

final class StreamInfoRunnable implements Runnable
{
    final Podcast6535 podcast;
    final AudioItem item;
    
    StreamInfoRunnable(final Podcast6535 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        Podcast6535.clearTrackInfoTask(this.podcast);
        Podcast6535.clearTrackInfoItem(this.podcast);
        this.podcast.trackInfoTitle = this.item.getTitle();
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.getDescription();
        Podcast6535.resetTrackInfoScrollY(this.podcast);
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}

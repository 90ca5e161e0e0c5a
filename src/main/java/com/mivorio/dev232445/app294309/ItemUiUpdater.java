/*
 * Shows dialog 2 with only the item's title and description, after removing dialog 3 and blanking
 * every other track-info field. It needs no loaded info. updateTrackInfoDialog runs before the
 * fields are set here, whereas both callbacks call it after setting them.
 */
package com.mivorio.dev232445.app294309;

final class ItemUiUpdater implements Runnable {
    final Podcast6524 podcast;
    final AudioItem item;

    ItemUiUpdater(Podcast6524 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.clearTrackInfo();
        podcast.updateTrackInfoDialog();
        podcast.trackInfoTitle = item.getTitle();
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.getDescription();
        podcast.refreshTrackInfoLayout();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}

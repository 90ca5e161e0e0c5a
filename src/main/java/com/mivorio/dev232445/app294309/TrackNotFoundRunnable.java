/*
 * Makes the same resets as TrackInfoCallback but leaves every tag blank, then shows dialog 2. As a
 * Runnable, it can be posted to the main thread from wherever the failure was found.
 */
package com.mivorio.dev232445.app294309;

/**
 * Shows the track info dialog with only the item's title and description, for an item whose file
 * could not be opened.
 */
final class TrackNotFoundRunnable implements Runnable {

    final Podcast6525 podcast;
    final AudioItem item;

    TrackNotFoundRunnable(Podcast6525 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        // removeDialog drops the managed progress dialog entirely, so the next lookup builds it
        // anew.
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
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}

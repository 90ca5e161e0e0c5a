/*
 * Replaces progress dialog 3 with dialog 2, filled from the item's own title and description with
 * every other field blank and no loaded item, and marks the track info as showing.
 */
package com.mivorio.dev232445.app294309;

final class LoadErrorRunnable implements Runnable {
    final Podcast6542 podcast;
    final AudioItem item;

    LoadErrorRunnable(Podcast6542 activity, AudioItem element) {
        podcast = activity;
        item = element;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        // With loadTask cleared, a later cancel through ProgressCancelListener does nothing.
        podcast.loadTask = null;
        podcast.trackInfoItem = null;
        podcast.trackInfoTitle = item.getTitle();
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.getDescription();
        // The scroll position is reset before dialog 2 opens, so it shows the text from the top.
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}

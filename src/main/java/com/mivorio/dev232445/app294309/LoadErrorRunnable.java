package com.mivorio.dev232445.app294309;

/**
 * Shows the track-info dialog for an item using only the item's own title and description.
 */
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
        Podcast6542.hideRefreshProgress(podcast);
        Podcast6542.saveListPosition(podcast);
        // Only title and description come from the item; the other fields are blanked so values
        // from an earlier track never show.
        podcast.trackInfoTitle = item.getTitle();
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.getDescription();
        // Views are refreshed before dialog 2 opens, so it never shows stale text.
        Podcast6542.updateTrackInfoViews(podcast);
        // Both track-info dialog listeners reset this flag to false.
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}

package com.mivorio.dev232445.app294309;

final class StreamInfoResetTask implements Runnable {

    final Podcast6521 podcast;
    final AudioItem item;

    StreamInfoResetTask(Podcast6521 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    /**
     * Shows the info dialog with only title and description. Unlike the callbacks, trackInfoItem
     * is cleared before the fields are filled.
     */
    public final void run() {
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

package com.mivorio.dev232445.app294309;

final class StreamInfoResetTask implements Runnable {

    final Podcast6521 podcast;
    final AudioItem item;

    StreamInfoResetTask(Podcast6521 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    /**
     * Shows the info dialog with only title and description. Unlike the callbacks, resetTrackInfo
     * runs before the fields are filled.
     */
    public final void run() {
        podcast.removeDialog(3);
        Podcast6521.clearLoadingState(podcast);
        Podcast6521.resetTrackInfo(podcast);
        podcast.trackInfoTitle = item.getTitle();
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.getDescription();
        Podcast6521.prepareTrackInfoDialog(podcast);
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}

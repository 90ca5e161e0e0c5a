package com.mivorio.dev232445.app294309;

/**
 * Shows the info dialog with only the title and description, without fetching any metadata.
 */
final class ShowInfoDialogRunnable
        implements Runnable {
    final Podcast6527 podcast;
    final AudioItem item;

    ShowInfoDialogRunnable(Podcast6527 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        Podcast6527.clearTrackInfo(this.podcast);
        // Unlike the callbacks, the view is updated here before the fields are set and before
        // fillTrackInfo.
        Podcast6527.updateTrackInfoView(this.podcast);
        this.podcast.trackInfoTitle = this.item.getTitle();
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.getDescription();
        Podcast6527.fillTrackInfo(this.podcast);
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}

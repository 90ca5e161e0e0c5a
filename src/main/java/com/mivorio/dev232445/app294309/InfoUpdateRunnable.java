package com.mivorio.dev232445.app294309;

/**
 * Shows the track-info dialog with only the item's title and description; every other field is
 * blank.
 */
final class InfoUpdateRunnable implements Runnable {

    final Podcast6533 podcast;
    final AudioItem item;

    InfoUpdateRunnable(Podcast6533 podcast_component, AudioItem audio_item) {
        podcast = podcast_component;
        item = audio_item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Podcast6533.clearTaskState(podcast);
        // The reset runs before the fields are filled. The loaded-info callbacks reset after
        // filling.
        Podcast6533.resetTrackInfo(podcast);
        podcast.trackInfoTitle = item.getTitle();
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoGenre = "";
        podcast.trackInfoStats = "";
        podcast.trackInfoDescription = item.getDescription();
        Podcast6533.refreshTrackInfo(podcast);
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }

}

/*
 * Shows the track-info dialog for an item from its title and description alone. It removes dialog
 * 3, clears the pending task and item, blanks the artist, album, year and stream fields, resets
 * the scroll offset to 0 and then shows dialog 2.
 */
package com.mivorio.dev232445.app294309;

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
        podcast.currentTask = null;
        podcast.pendingItem = null;
        podcast.trackTitle = item.getTitle();
        podcast.trackArtist = "";
        podcast.trackAlbum = "";
        podcast.trackYear = "";
        podcast.trackShoutcast = "";
        podcast.trackDescription = item.getDescription();
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }

}

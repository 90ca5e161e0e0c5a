/*
 * Receives track details from a metadata load. When real details arrived, it copies the service's
 * current item with the new artist and republishes it to the notification and remote control. It
 * signals the service in either case.
 */
package com.mivorio.dev232445.app294309;

final class ArtworkCallback implements MetadataListener {

    final AudioService service;

    ArtworkCallback(final AudioService serviceIn) {
        super();
        service = serviceIn;
    }

    @Override
    public void onMetadataLoaded(final TrackInfo details) {
        if (details != null && details != TrackInfo.empty()) {
            final AudioItemBuilder builder = new AudioItemBuilder(service.currentItem);
            builder.artist = details.getArtist();
            service.currentItem = builder.build();

            service.updateNotification(service.buildNotification());
            service.updateRemoteControl();
        }

        service.onTrackDetailsLoaded();
    }

}

/*
 * Handles a stream-info lookup for the playing station by first cancelling the pending lookup. If
 * a song title came back, the current item's title is updated when it changed, and the next lookup
 * is scheduled with a delay chosen by the auto-refresh setting. With no title, the configured
 * stream is prepared again when a config exists.
 */
package com.mivorio.dev232445.app294309;

final class StreamLookupCallback implements StreamInfoCallback {

    final AudioService service;

    StreamLookupCallback(final AudioService serviceIn) {
        super();
        service = serviceIn;
    }

    @Override
    public void onStreamInfo(final StreamInfo result) {
        long delay;
        service.cancelStreamInfoRequest();

        String url = null;
        if (result != null && result != StreamInfo.empty()) {
            // The song title from the result is kept in url; an empty or null result leaves it
            // null, which leads to the else branch.
            url = result.getSongTitle();
        }

        if (url != null && !"".equals(url)) {
            // The item, notification and remote control are rebuilt only when the song actually
            // changed.
            if (service.currentItem == null || !url.equals(service.currentItem.getTitle())) {
                final AudioItemBuilder builder = new AudioItemBuilder(service.currentItem);
                builder.title = url; // the song on air is the title now playing
                service.currentItem = builder.build();

                service.updateNotification(service.buildNotification());
                service.updateRemoteControl();
            }
            delay = RefreshSettings.isAutoRefreshEnabled(service)
                    ? AudioService.STREAM_INFO_DELAY_AUTO_REFRESH
                    : AudioService.STREAM_INFO_DELAY;
            service.scheduleStreamInfoRequest(service.currentItem.getId(), delay);
        } else if (service.streamConfig != null) {
            service.prepareStream(service.streamConfig.getUri());
        }
    }
}

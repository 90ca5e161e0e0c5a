/*
 * Handles each metadata result for the playing stream. A usable stream URL replaces the current
 * item's url; otherwise a usable song title replaces its title, and the attempt counts toward the
 * retry limit. Either change rebuilds the notification and remote control. Any pending request is
 * then cancelled, another is scheduled while under the limit, and the service is told the request
 * finished.
 */
package com.mivorio.dev232445.app294309;

final class MetadataCallback implements MetadataResultListener {

    final AudioService service;

    MetadataCallback(final AudioService serviceIn) {
        super();
        service = serviceIn;
    }

    @Override
    public void onMetadataResult(final String streamUrl, final String songTitle) {
        long delay;

        final boolean autoRefresh = RefreshSettings.isAutoRefreshEnabled(service);
        delay = autoRefresh ? AudioService.METADATA_DELAY_AUTO_REFRESH : AudioService.METADATA_DELAY;
        // Floors the delay at 10000 ms: a 4000 ms setting becomes 10000.
        delay = delay >= 10000 ? delay : 10000; // enforce min delay of 10 seconds

        // Empty strings and "unspecified" in any letter case count as no value.
        if (streamUrl != null && !"".equals(streamUrl) && !"unspecified".equalsIgnoreCase(streamUrl)) {
            if (service.currentItem == null || !streamUrl.equals(service.currentItem.getUri())) {
                final AudioItemBuilder builder = new AudioItemBuilder(service.currentItem);
                builder.url = streamUrl; // update track-specific
                service.currentItem = builder.build();

                service.updateNotification(service.buildNotification());
                service.updateRemoteControl();
            }
            service.onStreamTitleReceived();
        } else {
            if (songTitle != null && !"".equals(songTitle) && !"unspecified".equalsIgnoreCase(songTitle)) {
                if (service.currentItem == null || !songTitle.equals(service.currentItem.getTitle())) {
                    final AudioItemBuilder builder = new AudioItemBuilder(service.currentItem);
                    builder.title = songTitle; // update track-specific
                    service.currentItem = builder.build();

                    service.updateNotification(service.buildNotification());
                    service.updateRemoteControl();
                }
            }
            // Counted only on this branch, so results that carry a URL do not use up attempts.
            service.metadataRequestCount++;

            delay = autoRefresh ? AudioService.METADATA_RETRY_DELAY_AUTO_REFRESH
                    : AudioService.METADATA_RETRY_DELAY;
            // Caps the retry delay at 60000 ms, so a 90000 ms setting becomes 60000; the 10000 ms
            // floor above does not apply to this value.
            delay = delay <= 60000 ? delay : 60000; // 60 second max wait time
        }

        service.cancelMetadataRequest();

        // Only request metadata a limited number of times.
        final int maxTries = autoRefresh ? AudioService.MAX_METADATA_REQUESTS_AUTO_REFRESH
                : AudioService.MAX_METADATA_REQUESTS;

        if (service.metadataRequestCount < maxTries && service.currentItem != null) {
            service.scheduleMetadataRequest(service.currentItem.getId(), delay);
        }

        service.onMetadataRequestDone();
    }
}

/*
 * Defers service.startStream for a captured URL so the call can be posted or run later.
 */
package com.mivorio.dev232445.app294309;

final class StartStreamRunnable implements Runnable {

    final AudioService service;
    final String url;

    StartStreamRunnable(final AudioService serviceIn, final String urlIn) {
        super();
        service = serviceIn;
        url = urlIn;
    }

    @Override
    public void run() {
        service.startStream(url);
    }
}

/*
 * Defers service.prepareStream for a captured URL, so the call can be posted to a Handler or run
 * later.
 */
package com.mivorio.dev232445.app294309;

final class PrepareStreamRunnable implements Runnable {

    final AudioService service;
    final String url;

    PrepareStreamRunnable(final AudioService serviceIn, final String urlIn) {
        super();
        service = serviceIn;
        url = urlIn;
    }

    @Override
    public void run() {
        service.prepareStream(url);
    }

}

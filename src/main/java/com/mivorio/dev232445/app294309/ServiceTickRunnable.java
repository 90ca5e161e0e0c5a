/*
 * Wraps service.tick as a Runnable so it can be posted or scheduled.
 */
package com.mivorio.dev232445.app294309;

final class ServiceTickRunnable implements Runnable {

    final AudioService service;

    ServiceTickRunnable(final AudioService serviceIn) {
        super();
        service = serviceIn;
    }

    @Override
    public void run() {
        service.tick();
    }
}

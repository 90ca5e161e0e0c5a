/*
 * Cache-state listener that first lets the cache service react to a key's new state, then relays
 * the same change to the service's external listener when one is set.
 */
package com.mivorio.dev232445.app294309;

final class CacheStateForwarder implements CacheStateListener {

    final AudioCacheService service;

    CacheStateForwarder(final AudioCacheService serviceIn) {
        super();
        service = serviceIn;
    }

    @Override
    public void onStateChanged(final String audioId, final CacheState state) {
        service.onCacheStateChanged(audioId, state);
        if (service.listener != null) {
            service.listener.onStateChanged(audioId, state);
        }
    }

}
